/*
 * Exercises RankActivity against two DeviceStub devices started before each test, a SiP-F2 and a
 * SiP-U2 on their own loopback addresses, with Wi-Fi on and both addresses saved so the activity
 * reads them instead of scanning. Tests wait for rows through Row and Shown, then drive clicks,
 * long-press menus and dialogs as the widgets would, and check what reaches each device through
 * its settings. Teardown destroys the activity and lets queued tasks end before the devices stop,
 * so no late request lands in the next test.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import sipstub.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {

	/**
	 * Device addresses as the app stores them, with the http scheme.
	 */
	private static final String F2 = "http://127.0.0.20", U2 = "http://127.0.0.21";
	private DeviceStub m_f2, m_u2;
	/**
	 * Null only if a test failed before Start, in which case teardown skips the activity steps.
	 */
	private ActivityController<RankActivity> m_controller;

	@Before
	public void StartDevices() throws Exception {
		m_f2 = Hosts.Device("127.0.0.20", "kind=SiP-F2", "mac=0011223344F2", "password=2222", "name=Desk");
		m_u2 = Hosts.Device("127.0.0.21", "kind=SiP-U2", "mac=0011223344A1", "password=1111", "name=Rack",
				"temp=25.5", "curr=1500", "volt=220", "humi=40");
		Hosts.Wifi(true);
		Hosts.SaveAddresses(F2, U2);
	}

	@After
	public void StopDevices() throws Exception {
		if (m_controller != null) {
			// Order matters: the activity goes first, then Settle waits out tasks already queued
			// while the devices still answer, and only then are the devices stopped.
			m_controller.pause().stop().destroy();
			Hosts.Settle();
		}
		m_f2.Stop();
		m_u2.Stop();
	}

	private RankActivity Start() {
		// setup runs the activity through create, start, resume and visible, so its first read
		// begins as on a normal launch.
		m_controller = Robolectric.buildActivity(RankActivity.class).setup();
		return m_controller.get();
	}

	/** The row of the device at strIP in the group (0 alarm, 1 normal), or null. */
	static RankItem Row(RankActivity activity, int nGroup, String strIP) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listRank);
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(nGroup); i++) {
			RankItem item = (RankItem) list.getExpandableListAdapter().getChild(nGroup, i);
			// A row counts only when its IP matches, its name is set and its password is not
			// "N/A"; other rows with the same IP are passed over and the search goes on.
			if (strIP.equals(item.GetIP()) && item.GetRankName() != null && !"N/A".equals(item.GetPassword())) {
				return item;
			}
		}
		return null;
	}

	static boolean Shown(RankActivity activity, int nGroup, String strIP) {
		try {
			// Any RuntimeException from the adapter reads as not shown, so Until simply tries
			// again on its next pass.
			return Row(activity, nGroup, strIP) != null;
		} catch (RuntimeException e) {
			return false; // read while a refresh rebuilds the lists
		}
	}

	@Test
	public void ListShowsBothKindsWithReadingsAndAnAlarmingDeviceInTheAlarmGroup() throws Exception {
		RankActivity activity = Start();
		// Rows come from background reads, so the test polls until both devices are in group 1
		// before checking readings.
		Hosts.Until(() -> Shown(activity, 1, F2) && Shown(activity, 1, U2));
		RankItem rack = Row(activity, 1, U2);
		assertEquals("Rack", rack.GetRankName());
		// The SiP-U2 row has type 0 and the SiP-F2 row type 1; the same values come back as
		// DEV_TYPE when a device is opened.
		assertEquals(0, rack.GetTYPE());
		// curr=1500 on the device shows as 1.5 in the row, 1500 divided by 1000.
		assertEquals(1.5f, rack.GetRankCur(), 0.001f);
		assertEquals("25.5℃", rack.GetRankTempRange());
		assertEquals(1, Row(activity, 1, F2).GetTYPE());

		// tempT becomes 20 while the reading stays 25.5; a later read must move the row into group
		// 0 with alarm state 100.
		m_u2.Set("tempT", "20");
		Hosts.Until(() -> Shown(activity, 0, U2));
		assertEquals(100, Row(activity, 0, U2).GetAlarmSta());
	}

	@Test
	public void TimedRefreshShowsAChangeMadeElsewhereAndAPullReadsANewSavedAddress() throws Exception {
		// Only the SiP-F2 is saved at first, so the later pull can show the SiP-U2 appearing.
		Hosts.SaveAddresses(F2);
		RankActivity activity = Start();
		Hosts.Until(() -> Shown(activity, 1, F2));
		// Both switches are turned on at the device itself, not through the app, so only a timed
		// refresh can bring GetNumOnSta to 2.
		Jsoup.connect(F2 + "/?sw1=1").execute();
		Jsoup.connect(F2 + "/?sw2=1").execute();
		Hosts.Until(() -> Shown(activity, 1, F2) && Row(activity, 1, F2).GetNumOnSta() == 2);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listRank);
		for (int i = 0; i < 60; i++) { // the rows the list counts can be drawn while refreshes run
			for (int nPos = 0; nPos < list.getCount(); nPos++) {
				// Each of 60 rounds draws every counted position with no recycled view, then runs
				// the looper 50 ms, so drawing is mixed with about 3 s of refreshes; any exception
				// fails the test.
				list.getAdapter().getView(nPos, null, list);
			}
			Hosts.Run(50);
		}

		Hosts.SaveAddresses(F2, U2);
		// Calling onRefresh directly reads the rewritten file, as a swipe would.
		activity.onSwipeToRefresh.onRefresh();
		Hosts.Until(() -> Shown(activity, 1, U2));
	}

	@Test
	public void WithoutWifiItAsksToTurnItOnAndVibrates() {
		// Wi-Fi must be off before Start, since the dialog is checked as soon as setup returns.
		Hosts.Wifi(false);
		RankActivity activity = Start();
		// No Until here: the dialog and the vibration must already exist when setup returns.
		assertEquals("Please turn on WiFi !!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	private static void Open(RankActivity activity, String strIP) throws Exception {
		// Waiting for the row first matters because IndexOf has no upper bound.
		Hosts.Until(() -> Shown(activity, 1, strIP));
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listRank);
		// The child-click listener gets group 1, the row's index and id 0, with a null view.
		activity.OnChildItemClickEvent.onChildClick(list, null, 1, IndexOf(activity, strIP), 0);
	}

	private static int IndexOf(RankActivity activity, String strIP) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listRank);
		// The loop ends only on a match, so a caller must already see the row in group 1.
		for (int i = 0; ; i++) {
			if (((RankItem) list.getExpandableListAdapter().getChild(1, i)).GetIP().equals(strIP)) {
				return i;
			}
		}
	}

	private static void Remember(String strMac, String strPassword) throws Exception {
		// Passwords are kept per mac under SiPLAN_PW in the app's private files dir; writing one
		// before Start lets opening that device skip the password dialog.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SiPLAN_PW");
		dir.mkdirs();
		try (FileWriter out = new FileWriter(new File(dir, strMac + "_PW.txt"))) {
			out.write(strPassword + "\n");
		}
	}

	@Test
	public void OpenWithARememberedPasswordOrTheDialogAndAWrongOneOffersRetry() throws Exception {
		// The remembered password is the SiP-U2's own, so opening it goes straight to
		// ElementActivity.
		Remember("0011223344A1", "1111");
		RankActivity activity = Start();
		Hosts.Until(() -> Shown(activity, 1, F2) && Shown(activity, 1, U2));
		Open(activity, U2);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ElementActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("0011223344A1", opened.getStringExtra("DEV_ID"));
		assertEquals(U2, opened.getStringExtra("DEV_IP"));
		assertEquals("Rack", opened.getStringExtra("DEV_NAME"));
		assertEquals(0, opened.getIntExtra("DEV_TYPE", -1));

		// Nothing is remembered for the SiP-F2, so opening it shows the password dialog.
		Open(activity, F2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password4)).setText("9999");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The check runs in the background, so the test waits for the error dialog's title.
		Hosts.Until(() -> "Password Incorrect!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The error dialog's positive button offers a new password dialog, told from the first by
		// identity and by its password4 field.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password4) != null);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) retry.findViewById(R.id.password4)).setText("2222");
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the intent queued so the next line can take it.
		Hosts.Until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("DEV_TYPE", -1));
		// The accepted password is saved in the private files dir, and nothing under SiPLAN_PW in
		// external storage.
		assertEquals("2222", new String(java.nio.file.Files.readAllBytes(new File(activity.getFilesDir(),
				"SiPLAN_PW/0011223344F2_PW.txt").toPath())).trim());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "SiPLAN_PW/0011223344F2_PW.txt").exists());
	}

	private static void Popup(RankActivity activity, String strIP, int nOption) throws Exception {
		Hosts.Until(() -> Shown(activity, 1, strIP));
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listRank);
		// The row is given by the packed child position passed as the id; position 0 and the list
		// as view fill the other arguments.
		list.getOnItemLongClickListener().onItemLongClick(list, list, 0,
				ExpandableListView.getPackedPositionForChild(1, IndexOf(activity, strIP)));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Picks the menu item by id on the newest popup and hands it to the popup's click
		// listener, as a tap would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(nOption));
	}

	@Test
	public void RenameAndPasswordChangeReachTheDevice() throws Exception {
		RankActivity activity = Start();
		Hosts.Until(() -> Shown(activity, 1, F2) && Shown(activity, 1, U2));
		// option1 opens the rename dialog, option2 the password change and option3 the QR reset.
		Popup(activity, U2, R.id.option1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.name)).setText("Rack East");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new name reaches the device as its plugO setting.
		Hosts.Until(() -> "Rack East".equals(m_u2.Get("plugO")));

		Popup(activity, U2, R.id.option2);
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) change.findViewById(R.id.password1)).setText("1111");
		((EditText) change.findViewById(R.id.password2)).setText("5555");
		((EditText) change.findViewById(R.id.password3)).setText("5556");
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> "Incorrect New Password!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		Popup(activity, U2, R.id.option2);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) again.findViewById(R.id.password1)).setText("0000");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> "Incorrect Old Password!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		Popup(activity, U2, R.id.option2);
		AlertDialog good = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) good.findViewById(R.id.password1)).setText("1111");
		((EditText) good.findViewById(R.id.password2)).setText("5555");
		((EditText) good.findViewById(R.id.password3)).setText("5555");
		good.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The accepted password becomes the device's key, and a later read shows both changes in
		// the row.
		Hosts.Until(() -> "5555".equals(m_u2.Get("key")));
		Hosts.Until(() -> Shown(activity, 1, U2) && "Rack East".equals(Row(activity, 1, U2).GetRankName())
				&& "5555".equals(Row(activity, 1, U2).GetPassword()));
	}

	@Test
	public void ARenameReachesItsDeviceWhenASavedOneBeforeItIsDown() throws Exception {
		// Nothing answers at the second saved address, so its read fails.
		Hosts.SaveAddresses(U2, "http://127.0.0.22");
		RankActivity activity = Start();
		Hosts.Until(() -> Shown(activity, 1, U2));
		Hosts.SaveAddresses("http://127.0.0.22", U2); // the next pull reads them in this order
		activity.onSwipeToRefresh.onRefresh();
		// U2 at index 1 shows the pull took the new order with the downed address first; the
		// rename must still go to U2, not the entry before it.
		Hosts.Until(() -> activity.m_ScanIP.indexOf(U2) == 1);
		Popup(activity, U2, R.id.option1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.name)).setText("Rack West");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> "Rack West".equals(m_u2.Get("plugO")));
	}

	@Test
	public void DevicesThatAnswerSlowlyLeaveTheOthersListedThroughEveryRefresh() throws Exception {
		// Both slow hosts reply as a SiP-F2 with the same fields.
		Callable<String> slowly = () -> {
			Thread.sleep(300); // each read, so their reads outlast the 1 s timer
			return "<type>SiP-F2</type><sw1>0</sw1><sw2>1</sw2><MAC>0011223344B2</MAC><ver>V2.0</ver><plugO>Slow</plugO><key>3</key>";
		};
		HttpServer slow1 = Hosts.Answer("127.0.0.62", slowly), slow2 = Hosts.Answer("127.0.0.63", slowly);
		try {
			Hosts.SaveAddresses(U2, "http://127.0.0.62", "http://127.0.0.63");
			RankActivity activity = Start();
			// Waiting for the second slow host too means a full round of reads has ended before
			// the check starts.
			Hosts.Until(() -> Shown(activity, 1, U2) && Shown(activity, 1, "http://127.0.0.63"));
			// About 4 s in 100 ms steps, several timer periods; the U2 row must never drop out of
			// group 1 between steps.
			for (int i = 0; i < 40; i++) {
				assertTrue(Shown(activity, 1, U2));
				Hosts.Run(100);
			}
		} finally {
			// stop(0) closes at once without waiting for exchanges in progress.
			slow1.stop(0);
			slow2.stop(0);
		}
	}

	@Test
	public void DefaultPasswordTakesOnlyItsOwnDevicesQrCode() throws Exception {
		Hosts.QrScanner();
		// The key is changed at the device itself before Start; the check after the failed scan
		// shows it stayed 7777.
		Jsoup.connect(U2 + "/?wPW=(7777)").execute();
		RankActivity activity = Start();
		Hosts.Until(() -> Shown(activity, 1, F2) && Shown(activity, 1, U2));

		Popup(activity, U2, R.id.option3);
		// Confirming the reset starts the scanner for a result; QrScanner made that intent
		// resolve.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// This code does not hold the device's mac, so the app must reject it and leave the key as
		// it was.
		Hosts.QrCode(activity, "RT0011223344FF$!");
		Hosts.Until(() -> "QR code error, pls. rescan...".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals("7777", m_u2.Get("key"));

		Popup(activity, U2, R.id.option3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// This code holds the device's own mac, so the key goes back to 1111, the password the
		// device started with.
		Hosts.QrCode(activity, "RT0011223344A1$!");
		Hosts.Until(() -> "1111".equals(m_u2.Get("key")));
	}

	@Test
	public void ReadingASipF2SetsItsClockToTheSame24HourTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try { // a zone where it is now about 15:00
			// The offset is 15 minus the current UTC hour; at 09 UTC it is +6, so local time reads
			// about 15:00, which a 12-hour clock would show as 03.
			TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - OffsetDateTime.now(ZoneOffset.UTC).getHour())));
			Start();
			// An empty clock setting means the app has written none yet.
			Hosts.Until(() -> !m_f2.Get("clock").isEmpty());
			Date clock = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").parse(m_f2.Get("clock"));
			// Parsed with HH in the shifted zone, landing within a minute of now shows the hour
			// was sent in 24-hour form; the message is the clock text.
			assertTrue(m_f2.Get("clock"), Math.abs(clock.getTime() - System.currentTimeMillis()) < 60000);
			// The SiP-U2 must never receive a clock.
			assertEquals("", m_u2.Get("clock"));
		} finally {
			// Restores the default zone so later tests are unaffected.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void AfterALostDevicesDialogIsCancelledAPullEndsItsSpinnerAndShowsTheOthersChanges() throws Exception {
		RankActivity activity = Start();
		Hosts.Until(() -> Shown(activity, 1, F2) && Shown(activity, 1, U2));
		// Stopping the SiP-U2 mid-run makes a later read fail, which brings up the "Device alter"
		// dialog.
		m_u2.Stop();
		Hosts.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Device alter, pls. rescan...".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// After the dialog is cancelled with its negative button, a pull must still clear its
		// spinner and show the SiP-F2's new switch state.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Switched on at the device directly, so only the pull's read can make GetNumOnSta 1.
		Jsoup.connect(F2 + "/?sw2=1").execute();
		SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
		layout.setRefreshing(true); // as the gesture does before it calls the listener
		Hosts.Pull(layout);
		Hosts.Until(() -> !layout.isRefreshing() && Shown(activity, 1, F2) && Row(activity, 1, F2).GetNumOnSta() == 1);
	}

	@Test
	public void AnAlarmReadingPostsItsNotification() throws Exception {
		// at addresses no other test's device uses, so only this start's polling can raise it
		DeviceStub rack = Hosts.Device("127.0.0.24", "kind=SiP-U2", "name=Rack", "curr=1500");
		// currT becomes 1 while the current reading stays 1500, the case this test expects to
		// raise an alarm.
		rack.Set("currT", "1");
		// Answers XML that is not a device page, so the first polled address yields no row and no
		// notification.
		HttpServer other = Hosts.Answer("127.0.0.23", () -> "<page>not a device</page>");
		try {
			Hosts.SaveAddresses("http://127.0.0.23", "http://127.0.0.24"); // polled first
			Start();
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			Hosts.Until(() -> shadowOf(nm).getAllNotifications().size() > 0);
			// Exactly one notification must exist, under id 11024, and its text must name the
			// device.
			assertNotNull(shadowOf(nm).getNotification(11024));
			assertEquals(1, shadowOf(nm).getAllNotifications().size());
			assertTrue(shadowOf(shadowOf(nm).getNotification(11024)).getContentText().toString().contains("Rack"));
		} finally {
			rack.Stop();
			other.stop(0);
		}
	}
}
