package com.seldevex.george.siplan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import sipstub.DeviceStub;

/** What the tests play for the app: devices on loopback port 80, Wi-Fi state, saved addresses. */
final class Hosts {

	/** Starts a device stand-in at strAddress:80 with settings such as "kind=SiP-F2". */
	static DeviceStub Device(String strAddress, String... settings) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String setting : settings) {
			map.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		DeviceStub device = new DeviceStub(map);
		device.Start(strAddress, 80);
		return device;
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	static void Until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	static void Wifi(boolean bConnected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, bConnected));
	}

	/** Writes the device list RankActivity reads instead of scanning. */
	static void SaveAddresses(String... addresses) throws Exception {
		try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "SaveScanIP.txt"))) {
			for (String address : addresses) {
				out.write(address + "\n");
			}
		}
	}
}
