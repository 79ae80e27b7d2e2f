/*
 * Runs the subnet scan against real hosts in a separate network, so each wait allows up to 120 s.
 * With nothing saved, the scan must find both devices and write their addresses to SaveScanIP.txt;
 * the second test presses SCAN while a read of a saved host is held open, then checks that the
 * scan still completes and that a timed refresh shows a change made at the device.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The subnet scan. Runs only inside the network namespaces that .ci/test makes: this JVM at
 * 10.99.0.2/24, the device stand-ins at 10.99.0.20 (SiP-F2) and 10.99.0.21 (SiP-U2).
 */
@RunWith(RobolectricTestRunner.class)
public class RankScanNetns {

	@Test
	public void WithNoSavedAddressTheScanFindsTheDevicesAndSavesThem() throws Exception {
		Hosts.Wifi(true);
		RankActivity activity = Robolectric.buildActivity(RankActivity.class).setup().get();
		File saved = new File(Environment.getExternalStorageDirectory(), "SaveScanIP.txt");
		Hosts.Until(120, () -> RankActivityTest.Shown(activity, 1, "http://10.99.0.20")
				&& RankActivityTest.Shown(activity, 1, "http://10.99.0.21"));
		// The saved file lists exactly the two devices, lower address first.
		assertEquals(Arrays.asList("http://10.99.0.20", "http://10.99.0.21"), Files.readAllLines(saved.toPath()));
	}

	@Test
	public void TheScanButtonPressedDuringAReadRunsToItsEndAndTheTimedRefreshShowsAChange() throws Exception {
		Hosts.Wifi(true);
		// The saved device holds its reply until SCAN is pressed: the start's read is surely under way then.
		CountDownLatch reading = new CountDownLatch(1), pressed = new CountDownLatch(1);
		// Every request waits on pressed; once that opens, later requests return at once with a
		// SiP-U2 type.
		HttpServer held = Hosts.Answer("127.0.0.60", () -> {
			reading.countDown();
			pressed.await();
			return "<type>SiP-U2</type>";
		});
		try {
			Hosts.SaveAddresses("http://127.0.0.60");
			// Both outputs are switched off at the device so the later sw1=1 moves GetNumOnSta
			// from 0 to 1.
			Jsoup.connect("http://10.99.0.20/?sw1=0").execute();
			Jsoup.connect("http://10.99.0.20/?sw2=0").execute();
			RankActivity activity = Robolectric.buildActivity(RankActivity.class).setup().get();
			assertTrue(reading.await(20, TimeUnit.SECONDS));
			// scan is called with a null view, as its button handler would be, while the held read
			// is still open.
			activity.scan(null);
			pressed.countDown();
			Hosts.Until(120, () -> RankActivityTest.Shown(activity, 1, "http://10.99.0.20")
					&& RankActivityTest.Shown(activity, 1, "http://10.99.0.21"));
			File saved = new File(Environment.getExternalStorageDirectory(), "SaveScanIP.txt");
			assertEquals(Arrays.asList("http://10.99.0.20", "http://10.99.0.21"), Files.readAllLines(saved.toPath()));
			// Changed at the device after the scan, so only a timed refresh can show GetNumOnSta
			// of 1.
			Jsoup.connect("http://10.99.0.20/?sw1=1").execute();
			Hosts.Until(() -> RankActivityTest.Shown(activity, 1, "http://10.99.0.20")
					&& RankActivityTest.Row(activity, 1, "http://10.99.0.20").GetNumOnSta() == 1);
		} finally {
			// countDown at zero does nothing; this frees a handler still waiting when the test
			// failed before SCAN was pressed.
			pressed.countDown();
			held.stop(0);
		}
	}
}
