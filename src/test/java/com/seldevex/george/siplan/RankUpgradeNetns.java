/*
 * Drives RankActivity's firmware upgrade from start to finish. Each test starts a CloudStub, which
 * answers versions and records installs, and a FirmwareSftpStub, which holds the firmware. It then
 * saves two device addresses and a QR scanner through Hosts before the activity opens.
 * UpgradeWithQr waits until both devices are listed, presses UPGRADE, confirms the scan prompt and
 * feeds in a QR text, and PickType answers the TYPE picker that follows. The tests check the
 * cloud's install record, the version the device reports and the file left in external storage,
 * plus the paths for an unknown type, a failed download, a malformed QR and a device off the
 * network.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.NumberPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sipstub.CloudStub;
import sipstub.FirmwareSftpStub;

/**
 * The firmware upgrade. Runs only inside the network namespaces that .ci/test makes (see
 * RankScanNetns), where cloud.example and firmware.example name this namespace's 127.0.0.50.
 */
@RunWith(RobolectricTestRunner.class)
public class RankUpgradeNetns {

	private static final String VERSIONS = "SiP-F2:V2.1,SiP-U2:V3.0";
	private static final String CLOUD_VERSIONS = VERSIONS + ",SiP-U3:V1.5"; // no SiP-U3 firmware to download
	private CloudStub m_cloud;
	private FirmwareSftpStub m_sftp;

	@Before
	public void StartServers() throws Exception {
		m_cloud = new CloudStub(CLOUD_VERSIONS);
		// The key store path is read from the cloud.keystore system property, so the test run must
		// set it; CloudStub opens both the store and its key with the same password.
		m_cloud.Start("127.0.0.50", 443, System.getProperty("cloud.keystore"), "siplan-stub");
		m_sftp = new FirmwareSftpStub(Files.createTempDirectory("firmware"), "SFTP_USER_PLACEHOLDER", "SFTP_PASSWORD_PLACEHOLDER", VERSIONS);
		m_sftp.Start("127.0.0.50", 56174);
		Hosts.Wifi(true);
		Hosts.SaveAddresses("http://10.99.0.20", "http://10.99.0.21");
		Hosts.QrScanner();
	}

	/**
	 * Both servers are stopped after each test so the next test can bind the same address and
	 * ports again.
	 */
	@After
	public void StopServers() throws Exception {
		m_cloud.Stop();
		m_sftp.Stop();
	}

	/** Presses UPGRADE once the devices have been read (so the ARP table holds them) and scans strQr. */
	private static RankActivity UpgradeWithQr(String strQr) throws Exception {
		RankActivity activity = Robolectric.buildActivity(RankActivity.class).setup().get();
		Hosts.Until(() -> RankActivityTest.Shown(activity, 1, "http://10.99.0.20") && RankActivityTest.Shown(activity, 1, "http://10.99.0.21"));
		activity.UPGRADE(null);
		// The first dialog must be the scan prompt, and its positive button is what starts the
		// scanner for a result.
		assertEquals("Scan Device QR code!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The QR text is handed over only after a scanner activity has been started for a result.
		Hosts.Until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Hosts.QrCode(activity, strQr);
		return activity;
	}

	/**
	 * Checks that the latest dialog is the TYPE picker, sets its numberPicker1 to nType and
	 * confirms. nType is the picker's value, not a model name.
	 */
	private static void PickType(int nType) {
		assertEquals("TYPE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((NumberPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.numberPicker1)).setValue(nType);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void TheUpgradeInstallsTheCloudsVersionOnTheDeviceAndReturnsToLogin() throws Exception {
		// The QR carries MAC 0200000000F2, which comes back in the cloud's install record. With
		// picker value 0, that record is expected to name SiP-F2 V2.1.
		RankActivity activity = UpgradeWithQr("RT0200000000F2$!");
		PickType(0);
		// getNextStartedActivity consumes one started intent per call, so the loop drops earlier
		// intents until one for LoginActivity appears.
		Hosts.Until(120, () -> { // the scanner's intent comes first
			Intent next = shadowOf(activity).getNextStartedActivity();
			return next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(LoginActivity.class.getName());
		});
		// CloudStub adds installs on its own handler thread, so the list size is polled before the
		// whole list is compared.
		Hosts.Until(() -> m_cloud.mInstalls.size() == 1);
		assertEquals(Collections.singletonList("0200000000F2 SiP-F2 V2.1"), m_cloud.mInstalls);
		// The device reports its running version in the ver element of a POST to ?Setting, so this
		// checks that the new version reached the first saved device.
		assertEquals("V2.1", Jsoup.connect("http://10.99.0.20/?Setting").method(Connection.Method.POST).execute().parse().select("ver").text());
		// The downloaded image is expected as MEGA.bin in external storage, with the version on
		// its first line.
		assertEquals("V2.1", Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "MEGA.bin").toPath()).get(0));
	}

	@Test
	public void ATypeTheCloudDoesNotKnowShowsTypeError() throws Exception {
		UpgradeWithQr("RT0200000000A1$!");
		// Picker value 4 makes the app ask for a type the cloud does not list; CloudStub answers
		// that with 404, and the app must show it as the TYPE Error! toast.
		PickType(4);
		Hosts.Until(() -> "TYPE Error!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void AFailedDownloadShowsItsErrorAndRetryOffersTheTypesAgain() throws Exception {
		UpgradeWithQr("RT0200000000A1$!");
		PickType(2);
		Hosts.Until(60, () -> "Error: Download fail !".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The positive button of the download error dialog acts as a retry and must bring back the
		// TYPE picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> "TYPE".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}

	@Test
	public void AMalformedQrCodeShowsTheQrError() throws Exception {
		UpgradeWithQr("RT12AB$!");
		// The title is asserted at once, without Hosts.Until, so the QR error must already be
		// showing when the scan result has been delivered.
		assertEquals("QR code error, pls. rescan...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void AQrCodeOfADeviceNotOnTheNetworkAsksToChangeTheAddress() throws Exception {
		UpgradeWithQr("RT02000000BEEF$!");
		Hosts.Until(() -> "Please change IP to 10.99.0.0/24".equals(ShadowToast.getTextOfLatestToast()));
	}
}
