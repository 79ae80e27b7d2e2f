/*
 * Checks the Alarm, APRst and Other tabs of SetplugActivity against a single DeviceStub. Tab
 * starts the device on first use, opens the settings through SetplugActivityTest.Open and waits
 * until the tab's list has the expected number of rows. The helpers read a row's text, click a
 * view in a freshly built row, or pick a value in a row's NumberPicker dialog. Tests seed or
 * change device values over HTTP, act on rows, then poll the device's stored keys and the rows'
 * text. Temperature text follows the device's unit, ℃ or ℉.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sipstub.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabsTest {

	private static final String U2 = "http://127.0.0.21";
	private DeviceStub m_device;

	@After
	public void StopDevice() {
		m_device.Stop();
	}

	private Fragment Tab(String strKind, int nType, int nTab, int nRows) throws Exception {
		// Tests that seed values start the device first, so Tab reuses it rather than starting a
		// second device on the same address.
		if (m_device == null) {
			m_device = Hosts.Device("127.0.0.21", "kind=" + strKind);
		}
		Fragment tab = SetplugActivityTest.Tab(SetplugActivityTest.Open(U2, nType), nTab);
		// The row count shows that the tab has been filled: 3 alarm rows, 8 outlets, 13 Other rows
		// for a SiP-U2 or 7 for a SiP-F2.
		Hosts.Until(() -> List(tab).getCount() == nRows);
		return tab;
	}

	private static ListView List(Fragment tab) {
		return (ListView) tab.getView().findViewById(R.id.listView);
	}

	private static Object Item(Fragment tab, int nPos) {
		return List(tab).getItemAtPosition(nPos);
	}

	private static String Text(Fragment tab, int nPos, int nId) {
		// Builds a new row view from the adapter instead of reading the one on screen, so the text
		// reflects the adapter's data at the time of the call.
		return ((TextView) List(tab).getAdapter().getView(nPos, null, List(tab)).findViewById(nId)).getText().toString();
	}

	private static void Check(Fragment tab, int nPos, int nId) {
		List(tab).getAdapter().getView(nPos, null, List(tab)).findViewById(nId).performClick();
	}

	/** Taps a row and picks nValue in its zone_list picker. */
	private static void Pick(Fragment tab, int nPos, int nValue) {
		List(tab).performItemClick(null, nPos, nPos);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(nValue);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void AlarmTabShowsAndSendsTheThresholdsInTheDevicesUnit() throws Exception {
		m_device = Hosts.Device("127.0.0.21", "kind=SiP-U2");
		// tempT=45, seeded before the tab opens, makes row 0 enabled and shown as > 45 ℃.
		Jsoup.connect(U2 + "/?tempT=45").execute();
		Fragment tab = Tab("SiP-U2", 0, 0, 3);
		assertTrue(((AlarmItem) Item(tab, 0)).m_bEnable);
		assertEquals("> 45 ℃", Text(tab, 0, R.id.txtSelRange));
		assertEquals("OFF", Text(tab, 1, R.id.txtSwSta));
		// Row 2 is built into row 0's view to check that a recycled view shows row 2's text and
		// not leftovers from row 0.
		View reused = List(tab).getAdapter().getView(2, List(tab).getAdapter().getView(0, null, List(tab)), List(tab));
		assertEquals(Text(tab, 2, R.id.txtSelRange), ((TextView) reused.findViewById(R.id.txtSelRange)).getText().toString());

		// Enabling row 1 sends all three thresholds together: currT becomes 10, while tempT keeps
		// 45 and humiT stays 00.
		Check(tab, 1, R.id.chkSta);
		Hosts.Until(() -> "10".equals(m_device.Get("currT")) && "Setting...OK!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("45", m_device.Get("tempT"));
		assertEquals("00", m_device.Get("humiT"));

		// Picking 70 in row 2 sets humiT to 70; unchecking row 0 then clears tempT to 00.
		Pick(tab, 2, 70);
		Hosts.Until(() -> "70".equals(m_device.Get("humiT")));
		Check(tab, 0, R.id.chkSta);
		Hosts.Until(() -> "00".equals(m_device.Get("tempT")));

		// After the device unit changes to F and tempT to 99, ReadFromNet re-reads, and row 0 must
		// show ℉ while the humidity row keeps %.
		Jsoup.connect(U2 + "/?tUnit=F").execute();
		Jsoup.connect(U2 + "/?tempT=99").execute();
		((SetAlarmFragment) tab).ReadFromNet();
		Hosts.Until(() -> "> 99 ℉".equals(Text(tab, 0, R.id.txtSelRange)));
		assertEquals("> 70 %", Text(tab, 2, R.id.txtSelRange));
	}

	@Test
	public void APRstTabShowsEachOutletsAddressAndSendsChanges() throws Exception {
		m_device = Hosts.Device("127.0.0.21", "kind=SiP-U2");
		// Seeds outlet 2 (row 1) as checked with an address.
		Jsoup.connect(U2 + "/?WAPR=2-1-8.8.4.4").execute();
		Fragment tab = Tab("SiP-U2", 0, 1, 8);
		assertEquals("Outlet2", Text(tab, 1, R.id.textView1));
		assertEquals("8.8.4.4", Text(tab, 1, R.id.textView2));
		assertTrue(((CheckBox) List(tab).getAdapter().getView(1, null, List(tab)).findViewById(R.id.checkBox1)).isChecked());

		Check(tab, 0, R.id.checkBox1);
		Hosts.Until(() -> "1-0.0.0.0".equals(m_device.Get("apr1")));
		List(tab).performItemClick(null, 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("192.0.2.7");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> "0-192.0.2.7".equals(m_device.Get("apr3")));
		Hosts.Until(() -> "192.0.2.7".equals(Text(tab, 2, R.id.textView2)));
	}

	@Test
	public void OtherTabSendsCheckSectionsAndPickedValuesAndFollowsTheUnit() throws Exception {
		// Nothing is seeded, so the rows show the device's own values: row 10 is the device ID and
		// row 11 its kind.
		Fragment tab = Tab("SiP-U2", 0, 3, 13);
		assertEquals("1 sec", Text(tab, 1, R.id.val));
		assertEquals("1->8", Text(tab, 2, R.id.val));
		assertEquals("35 ℃", Text(tab, 4, R.id.val));
		assertEquals("0011223344AA", Text(tab, 10, R.id.val));
		assertEquals("SiP-U2", Text(tab, 11, R.id.val));

		// The switch in row 0 writes POD as 1 and fanC as 0 in one step.
		Check(tab, 0, R.id.sw);
		Hosts.Until(() -> "1".equals(m_device.Get("POD")) && "0".equals(m_device.Get("fanC")));
		Pick(tab, 1, 3);
		Hosts.Until(() -> "3 sec".equals(Text(tab, 1, R.id.val)));
		assertEquals("3", m_device.Get("podelay"));
		// Picking 0 in row 8 sets the unit to F, which turns row 4 from 35 ℃ into 95 ℉ (35 × 9 / 5
		// + 32 = 95).
		Pick(tab, 8, 0);
		Hosts.Until(() -> "95 ℉".equals(Text(tab, 4, R.id.val)));
		assertEquals("F", m_device.Get("tempU"));
		// With the unit now F, picking 30 in row 5 must store Tmin as 80.
		Pick(tab, 5, 30);
		Hosts.Until(() -> "80".equals(m_device.Get("Tmin")));
	}

	@Test
	public void OtherTabOfASipF2HasOnlyItsRows() throws Exception {
		// For a SiP-F2, type 1 gives tab 2 with 7 rows; picking 1 in row 2 stores seq as 0.
		Fragment tab = Tab("SiP-F2", 1, 2, 7);
		assertEquals("1->2", Text(tab, 2, R.id.val));
		assertEquals("SiP-F2", Text(tab, 5, R.id.val));
		Pick(tab, 2, 1);
		Hosts.Until(() -> "0".equals(m_device.Get("seq")));
	}

	@Test
	public void AnUnreachableDeviceShowsSettingFail() throws Exception {
		Fragment tab = Tab("SiP-U2", 0, 0, 3);
		m_device.Stop();
		Check(tab, 1, R.id.chkSta);
		Hosts.Until(() -> "Setting...Fail!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
