package com.seldevex.george.siplan;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
		assertEquals(Arrays.asList("http://10.99.0.20", "http://10.99.0.21"), Files.readAllLines(saved.toPath()));
	}

	@Test
	public void AfterTheScanButtonTheTimedRefreshShowsAChangeMadeOnADevice() throws Exception {
		Hosts.Wifi(true);
		Hosts.SaveAddresses("http://10.99.0.20");
		Jsoup.connect("http://10.99.0.20/?sw1=0").execute();
		Jsoup.connect("http://10.99.0.20/?sw2=0").execute();
		RankActivity activity = Robolectric.buildActivity(RankActivity.class).setup().get();
		activity.scan(null);
		Hosts.Until(120, () -> RankActivityTest.Shown(activity, 1, "http://10.99.0.21"));
		Jsoup.connect("http://10.99.0.20/?sw1=1").execute();
		Hosts.Until(() -> RankActivityTest.Shown(activity, 1, "http://10.99.0.20")
				&& RankActivityTest.Row(activity, 1, "http://10.99.0.20").GetNumOnSta() == 1);
	}
}
