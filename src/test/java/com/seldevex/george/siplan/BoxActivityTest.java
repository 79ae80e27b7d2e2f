/*
 * Runs BoxActivity under Robolectric against a local box server that knows one account and two
 * boxes. SignIn stores the same GlobalConfig values LoginActivity would and builds the activity.
 * Each test waits with Hosts.Until for the list to load before acting. The tests cover the
 * listing, a refused login, renaming, the pull guard, opening a box and the LAN scan.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.seldevex.hobo.sipcore.BoxItem;

import java.net.InetAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;

import sipstub.BoxServerStub;

@RunWith(RobolectricTestRunner.class)
public class BoxActivityTest {

	private BoxServerStub m_server;

	@Before
	public void StartServer() throws Exception {
		// The box list gives an id, a name and an alarm count for each box, which the first test
		// reads back.
		m_server = new BoxServerStub("admin", "secret", "B1:Building-A:0,B2:Building-B:3");
		m_server.Start("127.0.0.30", 80);
	}

	@After
	public void StopServer() {
		m_server.Stop();
	}

	private BoxActivity SignIn(String strPassword) {
		GlobalConfig config = (GlobalConfig) RuntimeEnvironment.getApplication();
		config.PutGlobalVariable("SRV_URI", "http://127.0.0.30");
		// The same Base64 NO_WRAP token LoginActivity builds, so the server checks the password
		// given here.
		config.PutGlobalVariable("LOGIN_TOKEN", Base64.encodeToString(("admin:" + strPassword).getBytes(), Base64.NO_WRAP));
		// setup() takes the activity through create, start and resume, so its first load starts
		// here.
		return Robolectric.buildActivity(BoxActivity.class).setup().get();
	}

	private static ListView List(BoxActivity activity) {
		return (ListView) activity.findViewById(R.id.listBox);
	}

	private static BoxItem Row(BoxActivity activity, int nPos) {
		return (BoxItem) List(activity).getItemAtPosition(nPos);
	}

	@Test
	public void SignInListsEveryBoxAndAWrongPasswordListsNone() throws Exception {
		BoxActivity activity = SignIn("secret");
		Hosts.Until(() -> List(activity).getCount() == 2);
		assertEquals("B1", Row(activity, 0).GetBoxID());
		assertEquals("Building-B", Row(activity, 1).GetBoxName());
		assertEquals(3, Row(activity, 1).GetAlarmCnt());

		BoxActivity refused = SignIn("wrong");
		// A refused login has no rows to wait for, so the test waits for the update to end
		// instead.
		Hosts.Until(() -> !refused.IsListUpdating());
		assertEquals(0, List(refused).getCount());
	}

	@Test
	public void RenameByLongPressReachesTheServerAndShowsAfterAPull() throws Exception {
		BoxActivity activity = SignIn("secret");
		Hosts.Until(() -> List(activity).getCount() == 2);
		ListView list = List(activity);
		// Calls the long-press listener directly, as a real long press would; option1 is the
		// rename entry.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.option1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Annex");
		// This dialog confirms the rename with its negative button.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The row shows the new name at once; the pull shows what the server kept.
		Hosts.Until(() -> Row(activity, 1).GetBoxName().equals("Annex"));
		// Overwriting the row locally proves that the later match comes from the pull's fresh
		// read.
		Row(activity, 1).SetBoxName("stale");
		Hosts.Pull(activity.findViewById(R.id.swipe_container));
		Hosts.Until(() -> Row(activity, 1).GetBoxName().equals("Annex"));
	}

	@Test
	public void PullIsAllowedOnlyAtTheTopOfTheList() throws Exception {
		BoxActivity activity = SignIn("secret");
		Hosts.Until(() -> List(activity).getCount() == 2);
		View layout = activity.findViewById(R.id.swipe_container);
		// With row 1 as the first visible row the list is not at the top, so the pull is off; row
		// 0 turns it back on.
		activity.NoRefreshOnListScrollEvent.onScroll(List(activity), 1, 1, 2);
		assertFalse(layout.isEnabled());
		activity.NoRefreshOnListScrollEvent.onScroll(List(activity), 0, 2, 2);
		assertTrue(layout.isEnabled());
	}

	@Test
	public void TapOnABoxOpensTheDeviceList() throws Exception {
		BoxActivity activity = SignIn("secret");
		Hosts.Until(() -> List(activity).getCount() == 2);
		List(activity).performItemClick(List(activity).getChildAt(0), 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RankActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void ScanServiceSendsTheReachableAddressesToBoxActivity() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.9"));
		shadowOf(wifi).setConnectionInfo(info);

		BoxActivity activity = SignIn("secret");
		// BoxActivity starts ScanDevService when it is created; the test then runs the service's
		// work itself on this thread.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ScanDevService.class.getName(), scan.getComponent().getClassName());
		ScanDevService service = Robolectric.buildService(ScanDevService.class, scan).create().get();
		service.onHandleIntent(scan);
		// BoxActivity logs each address it receives, and the server's address must arrive; the
		// service must log only 127.0.0.x addresses.
		Hosts.Until(() -> ShadowLog.getLogsForTag("BoxActivity").stream().anyMatch(log -> log.msg.equals("127.0.0.30")));
		assertTrue(ShadowLog.getLogsForTag("ScanDevService").stream().allMatch(log -> log.msg.startsWith("/127.0.0.")));
	}
}
