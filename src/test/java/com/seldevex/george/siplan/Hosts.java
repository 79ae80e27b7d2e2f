/*
 * Plays the outside world for the app's Robolectric tests: DeviceStub and HttpServer hosts bound
 * to a loopback address on port 80, the Wi-Fi state the shadowed ConnectivityManager reports, a QR
 * scanner activity and its result, and the saved address file. Until and Run drive the shadowed
 * main looper in 50 ms steps while the real thread sleeps, so the app's background HTTP work and
 * its main-thread callbacks both move forward. Each test must stop the hosts it starts.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import sipstub.DeviceStub;

/** What the tests play for the app: devices on loopback port 80, Wi-Fi state, saved addresses. */
final class Hosts {

	/** Starts a device stand-in at strAddress:80 with settings such as "kind=SiP-F2". */
	static DeviceStub Device(String strAddress, String... settings) throws Exception {
		// Start binds the given address on port 80, so each device a test runs at once needs its
		// own loopback address.
		DeviceStub device = new DeviceStub(DeviceStub.Args(settings));
		device.Start(strAddress, 80);
		return device;
	}

	/** A host at strAddress:80 that answers every request with the XML that body gives (it may wait first). */
	static HttpServer Answer(String strAddress, Callable<String> body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(strAddress, 80), 0);
		server.createContext("/", exchange -> {
			byte[] reply;
			try {
				// A body that throws, for example when its wait is interrupted, still gets a 200
				// reply with an empty body, so the app sees an answer instead of a dropped
				// connection.
				reply = body.call().getBytes();
			} catch (Exception e) {
				reply = new byte[0];
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			// For an empty reply the length is 0, which HttpServer takes as chunked encoding;
			// close then ends it with no bytes.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		// A cached pool gives each exchange its own thread, so a body that waits does not hold up
		// other requests to the same host.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	static void Until(BooleanSupplier condition) throws InterruptedException {
		Until(20, condition);
	}

	static void Until(int nSeconds, BooleanSupplier condition) throws InterruptedException {
		// Each pass idles the looper 50 ms and sleeps 50 ms, 20 passes per second; Until(20, …)
		// checks up to 400 times over about 20 s of sleeping.
		for (int i = 0; i < nSeconds * 20; i++) {
			// Idling first runs the main-thread messages that finished background work posted, so
			// the condition sees their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			// The real sleep gives worker threads and the HTTP servers time to progress; idling
			// the looper does not advance them.
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	/** Lets the app's queued background tasks end while the hosts still answer, so none ends in the next test. */
	static void Settle() throws InterruptedException {
		for (int i = 0; i < 2; i++) { // a list read queues its clock sync behind the first mark
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs one task at a time in queue order, so this no-op counts down
			// only after every task queued before it has ended.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			Until(() -> done.getCount() == 0);
		}
	}

	/** Runs the main looper for nMillis of real time, so timed refreshes happen meanwhile. */
	static void Run(int nMillis) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + nMillis;
		while (System.currentTimeMillis() < nEnd) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Pulls the SwipeRefreshLayout down: its listener's onRefresh, as the gesture calls it. */
	static void Pull(Object layout) throws Exception {
		// The listener is private, so it is read by reflection; getDeclaredField looks only at the
		// runtime class, so layout must be a SwipeRefreshLayout itself, not a subclass.
		java.lang.reflect.Field listener = layout.getClass().getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	static void Wifi(boolean bConnected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// bConnected sets both the detailed state and the connected flag; the network always stays
		// available.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, bConnected));
	}

	/** Plays the QR scanner app that zxing's IntentIntegrator looks for. */
	static void QrScanner() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		// addActivityIfNotPresent keeps a second call from registering the scanner twice; the
		// filter with the default category lets an implicit SCAN intent resolve to it.
		shadowOf(pm).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(scanner, filter);
	}

	/** Answers the scan the activity asked for with the code read. */
	static void QrCode(Activity activity, String strCode) {
		// Taking the request removes it from the shadow's queue, so each call answers one scan;
		// with no scan pending this is null and .intent throws.
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", strCode));
	}

	/** Writes the device list RankActivity reads instead of scanning. */
	static void SaveAddresses(String... addresses) throws Exception {
		// FileWriter without append replaces the file each call, one address per line in the order
		// given.
		try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "SaveScanIP.txt"))) {
			for (String address : addresses) {
				out.write(address + "\n");
			}
		}
	}
}
