/*
 * Sweeps the local Wi-Fi subnet on the IntentService worker thread and hands the addresses that
 * answered back through a ResultReceiver. startScanDev puts the receiver into an intent with the
 * scan action. onHandleIntent matches that action and calls handleActionScanDev, which reads the
 * device's IPv4 address. ScanIPMethod1 then probes each host in that /24. The list goes back in a
 * Bundle under "result" with STATUS_FINISHED. IntentService queues the requests and handles them
 * one at a time.
 */
package com.seldevex.george.siplan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.format.Formatter;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class ScanDevService extends IntentService {
    /**
     * The result code passed to ResultReceiver.send when a scan finishes. The receiver tells
     * outcomes apart by this number.
     */
    public static final int STATUS_FINISHED = 1;
    private static final String TAG = "ScanDevService";
    private static final String ACTION_FOO = "com.seldevex.hobo.myapp.action.FOO";
    private static final String ACTION_BAZ = "com.seldevex.hobo.myapp.action.BAZ";
    /**
     * Serves only as the intent action that routes scan requests in onHandleIntent. It is compared
     * with equals and is never contacted.
     */
    private static final String ACTION_SCAN_DEV = "http://203.0.113.1:56177/";

    private static final String EXTRA_PARAM1 = "com.seldevex.hobo.myapp.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.seldevex.hobo.myapp.extra.PARAM2";

    /**
     * Starts this service to perform action Foo with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionFoo(Context context, String param1, String param2) {
        Intent intent = new Intent(context, ScanDevService.class);
        intent.setAction(ACTION_FOO);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Baz with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionBaz(Context context, String param1, String param2) {
        Intent intent = new Intent(context, ScanDevService.class);
        intent.setAction(ACTION_BAZ);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * The receiver travels as the "receiver" extra and is read back as a ResultReceiver in
     * onHandleIntent.
     */
    public static void startScanDev(Context context, ScanDevResult receiver) {
        Intent intent = new Intent(context, ScanDevService.class);
        intent.setAction(ACTION_SCAN_DEV);
        intent.putExtra("receiver", receiver);
        context.startService(intent);
    }

    public ScanDevService() {
        super("ScanDevService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Read for every action, though only the scan branch uses it. A missing extra leaves
            // it null, and the send below then throws into the catch.
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            if (ACTION_FOO.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionFoo(param1, param2);
            }
            else if (ACTION_BAZ.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionBaz(param1, param2);
            }
            else if (ACTION_SCAN_DEV.equals(action)) {
                try {
                    // Any failure in the Wi-Fi lookup, the address parsing or the probing is
                    // caught below and only logged, so the receiver gets no callback.
                    ArrayList<String> Res = handleActionScanDev();
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("result", Res);
                    receiver.send(STATUS_FINISHED, bundle);
                }catch (Exception e) {
                    Log.d(TAG, "Exception " + e.toString());
                }
            }
        }
    }

    private ArrayList<String> handleActionScanDev() throws Exception{
        WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // WifiInfo gives the IPv4 address as an int in little-endian byte order, and
        // Formatter.formatIpAddress turns it into dotted form.
        int ip = wifiInfo.getIpAddress();
        String ipAddress = Formatter.formatIpAddress(ip);

        // Parsing a dotted literal does no name lookup. It only yields the four address bytes used
        // as the subnet base.
        InetAddress myIP = InetAddress.getByName(ipAddress);
        return ScanIPMethod1(myIP);
    }

    // Probes every host address 1..253 in the local /24 subnet
    private ArrayList<String> ScanIPMethod1(InetAddress myIP) throws Exception {
        ArrayList<String> ips = new ArrayList();
        byte[] ip = myIP.getAddress();
        for (int i = 1; i < 254; i++)
        {
            // Only the last octet changes. An address a.b.c.37 probes a.b.c.1 through a.b.c.253,
            // including the device itself.
            ip[3] = (byte) i;
            InetAddress scanIP = InetAddress.getByAddress(ip);
            // Each probe waits up to 500 ms, so a subnet where nothing answers takes about 253 ×
            // 0.5 s ≈ 126 s.
            if (scanIP.isReachable(500))
            {
                // toString gives "host/literal", and an address built from bytes has an empty host
                // part. Dropping the first character leaves just the dotted literal.
                ips.add( scanIP.toString().substring(1) );
                Log.d(TAG, scanIP.toString());
            }
        }

        return ips;
    }

    private String[] ScanIPMethod2() {
        try {
            String ret;
            String ping = "ping -c 1 192.168.0.100";
            ret = "";

            Runtime r = Runtime.getRuntime();
            Process p = r.exec(ping);

            p.waitFor();

            Log.d(TAG, ret);

        }catch (Exception e) {

        }
        return new String[] { "dev1", "dev2", "dev3"};
    }

    /**
     * Handle action Foo in the provided background thread with the provided
     * parameters.
     */
    private void handleActionFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Handle action Baz in the provided background thread with the provided
     * parameters.
     */
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
