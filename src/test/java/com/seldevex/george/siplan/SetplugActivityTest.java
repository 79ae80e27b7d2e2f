/*
 * Exercises SetplugActivity, the settings screen for one device, against DeviceStub devices. Open
 * builds the activity with the extras ElementActivity passes, and Tab fetches one page of its
 * ViewPager. The tests cover which tabs each type gets and how tabs, pager and Back work together.
 * They then cover the schedule tab (editing a plan through EditScheduleActivity, enabling and
 * hiding plans) and the group tab (editing plugs, tapping during a pull, an unreachable device).
 * Schedule and Groups seed the device over HTTP before opening, so the lists have known rows.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import sipstub.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class SetplugActivityTest {

	private DeviceStub m_device;
	/**
	 * Static so that the static Open can record it. Each Open overwrites it, so only the most
	 * recently opened activity can be paused and destroyed through it.
	 */
	private static ActivityController<SetplugActivity> s_opened;

	@After
	public void StopDevice() {
		// A test that fails before Hosts.Device returns leaves m_device null, hence the guard.
		if (m_device != null) {
			m_device.Stop();
		}
	}

	/** Opens the settings as ElementActivity's Settings button does. */
	static SetplugActivity Open(String strIP, int nType) {
		// TYPE selects the tab set: 1 gives the three SiP-F2 tabs and 0 the four SiP-U2 tabs, as
		// the first test checks.
		Intent intent = new Intent().putExtra("DEV_ID", "0011223344A1").putExtra("DEV_IP", strIP)
				.putExtra("DEV_NAME", "Rack").putExtra("TYPE", nType).putExtra("Name", "Rack");
		// C0 to C7 carry the outlet names Outlet1 to Outlet8, which the plug dialogs show as
		// checkbox labels (chk_plug2 reads Outlet2).
		for (int i = 0; i < 8; i++) {
			intent.putExtra("C" + i, "Outlet" + (i + 1));
		}
		s_opened = Robolectric.buildActivity(SetplugActivity.class, intent).setup();
		return s_opened.get();
	}

	static Fragment Tab(SetplugActivity activity, int nPos) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.fragmentPager);
		return (Fragment) pager.getAdapter().instantiateItem(pager, nPos);
	}

	private static ExpandableListView List(Fragment tab) {
		return (ExpandableListView) tab.getView().findViewById(R.id.listView);
	}

	@Test
	public void TabsFollowTheTypeStayInStepWithSwipesAndBackReturnsToTheOutlets() throws Exception {
		m_device = Hosts.Device("127.0.0.20", "kind=SiP-F2");
		SetplugActivity f2 = Open("http://127.0.0.20", 1);
		ActionBar bar = f2.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("  Timing", bar.getTabAt(0).getText().toString());
		assertEquals("  Other", bar.getTabAt(2).getText().toString());
		assertEquals(SetScheduleFragment.class, Tab(f2, 0).getClass());

		// No device listens at this address; only the tab layout and navigation are checked here.
		SetplugActivity u2 = Open("http://127.0.0.21", 0);
		bar = u2.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals("  Alarm", bar.getTabAt(0).getText().toString());
		assertEquals("  Group", bar.getTabAt(2).getText().toString());
		assertEquals(SetGroupFragment.class, Tab(u2, 2).getClass());
		ViewPager pager = (ViewPager) u2.findViewById(R.id.fragmentPager);
		// Moving the pager must move the selected tab, and selecting a tab must move the pager, so
		// the link is checked in both directions.
		pager.setCurrentItem(2);
		assertEquals(2, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(3));
		assertEquals(3, pager.getCurrentItem());

		// Back goes through onKeyDown and must start ElementActivity with the same IP, ID and
		// type, clearing the activities above it.
		u2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(u2).getNextStartedActivity();
		assertEquals(ElementActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("http://127.0.0.21", back.getStringExtra("DEV_IP"));
		assertEquals("0011223344A1", back.getStringExtra("DEV_ID"));
		assertEquals(0, back.getIntExtra("DEV_TYPE", -1));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP); // back to the screen below
	}

	/**
	 * Seeds plans 2 and 4 with two ?Plan requests, then opens the SiP-F2 settings. It waits for
	 * all eight plan rows so the device read has been applied before any test clicks.
	 */
	private SetScheduleFragment Schedule() throws Exception {
		m_device = Hosts.Device("127.0.0.20", "kind=SiP-F2");
		Jsoup.connect("http://127.0.0.20/?Plan=2-1-1-1000001-07:15-10").execute();
		Jsoup.connect("http://127.0.0.20/?Plan=4-1-2-0111110-18:00-01").execute();
		SetScheduleFragment tab = (SetScheduleFragment) Tab(Open("http://127.0.0.20", 1), 0);
		Hosts.Until(() -> List(tab).getCount() == 8);
		return tab;
	}

	/**
	 * Presses the positive button, then runs the main looper's queued work so that whatever the
	 * click posted is done before the next step.
	 */
	private static void Ok(android.app.Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void APlanEditedInTheEditorReachesTheDeviceAndShowsInTheList() throws Exception {
		SetScheduleFragment tab = Schedule();
		SetplugActivity activity = (SetplugActivity) tab.getActivity();
		// Group 1 is Plan2, seeded at 07:15, so the editor must receive BTime {7, 15}.
		List(tab).performItemClick(null, 1, 1);
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(EditScheduleActivity.class.getName(), edit.getComponent().getClassName());
		assertArrayEquals(new int[] {7, 15}, edit.getIntArrayExtra("BTime"));

		// A cancelled edit is fed back first; the later check that plan2 is unchanged shows that
		// neither the cancel nor the editor's dialogs have written anything.
		EditScheduleActivity cancelled = Robolectric.buildActivity(EditScheduleActivity.class, edit).setup().get();
		cancelled.RunCancel_onClick(null);
		shadowOf(activity).receiveResult(edit, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());

		List(tab).performItemClick(null, 1, 1);
		edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		EditScheduleActivity editor = Robolectric.buildActivity(EditScheduleActivity.class, edit).setup().get();
		editor.ShowStartTimeDialog_onClick(null);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set on the picker and then confirmed with OK, so the editor's time listener
		// receives 21:45.
		time.updateTime(21, 45);
		Ok(time);
		editor.ShowActivateDialog_onClick(null);
		AlertDialog action = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) action.findViewById(R.id.numberPicker1)).setValue(2);
		Ok(action);
		editor.ShowDayDialog_onClick(null);
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) days.findViewById(R.id.day1)).setChecked(false);
		((CheckBox) days.findViewById(R.id.day2)).setChecked(true);
		Ok(days);
		editor.ShowPlugDialog_onClick(null);
		AlertDialog plugs = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Outlet2", ((CheckBox) plugs.findViewById(R.id.chk_plug2)).getText().toString());
		((CheckBox) plugs.findViewById(R.id.chk_plug2)).setChecked(true);
		Ok(plugs);
		// Until OK is pressed, plan2 still holds the fields as seeded, with the plan number
		// dropped.
		assertEquals("1-1-1-1000001-07:15-10", "1-" + m_device.Get("plan2"));
		editor.RunOK_onClick(null);
		// The editor's result is handed back by hand, since Robolectric does not deliver results
		// between activities on its own.
		shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		// Traced from the seed: day1 off and day2 on turn 1000001 into 0100001, chk_plug2 turns
		// the plug field 10 into 11, the time becomes 21:45, and picker value 2 shows as 3 in the
		// second field.
		Hosts.Until(() -> "1-3-0100001-21:45-11".equals(m_device.Get("plan2")));
		// The list row for Plan2 must show the new time too, not only the device.
		PlanItem shown = (PlanItem) List(tab).getExpandableListAdapter().getGroup(1);
		assertEquals("21:45", shown.DisplayTime());
	}

	@Test
	public void ThePlanCheckBoxEnablesThePlanOnTheDevice() throws Exception {
		SetScheduleFragment tab = Schedule();
		ExpandableListView list = List(tab);
		// getGroupView builds the row for group 0 (Plan1) so the test can reach its plan_state
		// checkbox and the click listener the adapter set on it.
		CheckBox enable = (CheckBox) list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.plan_state);
		// Both the click and the teardown happen inside the lock, so the device's reply can only
		// arrive after destroy; the plan1 change and the toast must still follow.
		synchronized (m_device) { // the write waits in the device while the screen is left
			enable.performClick();
			s_opened.pause().stop().destroy();
		}
		// An enabled plan is stored with a leading 1.
		Hosts.Until(() -> m_device.Get("plan1").startsWith("1-"));
		Hosts.Until(() -> "PLAN Setting...OK!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void AHiddenPlanIsGoneAndTheNextOneStillExpandsToItsOwnDetails() throws Exception {
		SetScheduleFragment tab = Schedule();
		ExpandableListView list = List(tab);
		// Long-pressing group 2 (Plan3) opens its popup, and option1 hides that plan, leaving
		// seven groups. The children must shift with the groups, so group 2's first child is Plan4
		// rather than the hidden Plan3, and the last group, 6, holds Plan8.
		list.getOnItemLongClickListener().onItemLongClick(list, list, 2, ExpandableListView.getPackedPositionForGroup(2));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.option1));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(7, adapter.getGroupCount());
		assertEquals("Plan4", ((PlanItem) adapter.getGroup(2)).m_PlanName);
		assertEquals("Plan4", ((PlanItem) adapter.getChild(2, 0)).m_PlanName);
		assertEquals("Plan8", ((PlanItem) adapter.getChild(6, 0)).m_PlanName);
	}

	/**
	 * Seeds a SiP-U2 device with outlet 3 named Fan and group 2 holding plugs 5 to 8 (00001111,
	 * one flag per plug in order), then opens tab 2. It waits for both groups and for the Fan
	 * label, so the outlet names have been read as well.
	 */
	private SetGroupFragment Groups() throws Exception {
		m_device = Hosts.Device("127.0.0.21", "kind=SiP-U2");
		Jsoup.connect("http://127.0.0.21/?sw3O=(Fan)").execute();
		Jsoup.connect("http://127.0.0.21/?WGP=2-00001111").execute();
		SetGroupFragment tab = (SetGroupFragment) Tab(Open("http://127.0.0.21", 0), 2);
		Hosts.Until(() -> List(tab).getCount() == 2 && "Fan".equals(tab.tagDevLeds[2]));
		return tab;
	}

	@Test
	public void AGroupTappedWhileAPullReReadsItOpensWithItsPlugs() throws Exception {
		SetGroupFragment tab = Groups();
		// While the device is held, the pull's re-read cannot finish; tapping group 2 meanwhile
		// must still open a dialog filled from the plugs already known.
		synchronized (m_device) { // the device answers nothing meanwhile
			Hosts.Pull(tab.getView().findViewById(R.id.swipe_container1));
			Hosts.Run(600);
			List(tab).performItemClick(null, 1, 1);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(true, ((CheckBox) dialog.findViewById(R.id.chk_plug8)).isChecked());
		assertEquals(false, ((CheckBox) dialog.findViewById(R.id.chk_plug1)).isChecked());
	}

	@Test
	public void AGroupEditReachesTheDeviceAndTheReReadShowsIt() throws Exception {
		SetGroupFragment tab = Groups();
		assertEquals(true, ((PlanItem2) List(tab).getExpandableListAdapter().getGroup(1)).m_bPlugs[7]);
		// Row 0 (group 1) gets plugs 1 and 3, which the device must store as 10100000.
		List(tab).performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fan", ((CheckBox) dialog.findViewById(R.id.chk_plug3)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.chk_plug1)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.chk_plug3)).setChecked(true);
		Ok(dialog);
		Hosts.Until(() -> "10100000".equals(m_device.Get("GP1")) && "Setting...OK!".equals(ShadowToast.getTextOfLatestToast()));
		// After the write the list is re-read, and plug 3 (index 2) must be set in the first
		// group.
		Hosts.Until(() -> List(tab).getExpandableListAdapter().getGroupCount() == 2
				&& ((PlanItem2) List(tab).getExpandableListAdapter().getGroup(0)).m_bPlugs[2]);

		List(tab).performItemClick(null, 1, 1);
		// The toast is reset first so that only the toast of this write can satisfy the wait; the
		// dialog for group 2 is confirmed unchanged while the device is held and the screen is
		// destroyed.
		ShadowToast.reset();
		synchronized (m_device) { // the write waits in the device while the screen is left
			Ok(ShadowAlertDialog.getLatestAlertDialog());
			s_opened.pause().stop().destroy();
		}
		Hosts.Until(() -> "Setting...OK!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void AnUnreachableDeviceShowsSettingFail() throws Exception {
		SetGroupFragment tab = Groups();
		// Stopping the device before the OK makes the group write fail, which must be reported by
		// the Setting...Fail! toast.
		m_device.Stop();
		List(tab).performItemClick(null, 1, 1);
		Ok(ShadowAlertDialog.getLatestAlertDialog());
		Hosts.Until(() -> "Setting...Fail!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
