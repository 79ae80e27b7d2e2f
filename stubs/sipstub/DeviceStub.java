/*
 * Stands in for a SiP device's HTTP and TFTP answers, and its TFTP receiver does less than a full
 * RFC 1350 server, as noted below.
 */
package sipstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SiP power-distribution device (the real device can't be had here). It answers
 * the app's HTTP protocol from its own state: POST reads (/?Status, /?Setting, /?key, /?TimePlan,
 * /?RAPR, /?RGP) reply with XML, GET writes (/?sw3=1, /?plugO=(name), /?GP1ON, /?SWRST=bits, ...)
 * change what the next read returns. Kinds: "SiP-F2" (2 outlets, time plans, no sensors) and the
 * 8-outlet kinds such as "SiP-U2" (temperature, current in mA, voltage, humidity, alarms, groups).
 *
 * After /?reboot it takes a firmware upload over TFTP (UDP 69) and reports its version.
 *
 * Standalone: java stubs/sipstub/DeviceStub.java address=127.0.0.20 kind=SiP-U2 mac=0011223344AA
 * (further settings: port, password, version, name, temp, curr, volt, humi, podelay).
 */
public class DeviceStub {

    private final Map<String, String> mSettings = new LinkedHashMap<String, String>();
    private final String[] mSw;
    private final String[] mSwName;
    private final String[] mApr;
    private final String[] mPlan = new String[8];
    private final String[] mGroup = {"00000000", "00000000"};
    private final String mKind, mMac, mFactoryKey;
    private String mKey, mName, mClock = "";
    private int mPoding = 0, mReboots = 0;
    private HttpServer mServer;
    private DatagramSocket mTftp;

    public DeviceStub(Map<String, String> settings) {
        mKind = settings.getOrDefault("kind", "SiP-U2");
        mMac = settings.getOrDefault("mac", "0011223344AA");
        mFactoryKey = settings.getOrDefault("password", "1234");
        mKey = mFactoryKey;
        mName = settings.getOrDefault("name", mKind);
        int nOutlets = IsF2() ? 2 : 8;
        mSw = new String[nOutlets];
        mSwName = new String[nOutlets];
        mApr = new String[nOutlets];
        for (int i = 0; i < nOutlets; i++) {
            mSw[i] = "0";
            mSwName[i] = "Outlet" + (i + 1);
            mApr[i] = "0-0.0.0.0";
        }
        for (int i = 0; i < 8; i++) {
            mPlan[i] = "0-1-0000000-00:00-" + "0".repeat(nOutlets);
        }
        mSettings.put("ver", settings.getOrDefault("version", "V2.0"));
        mSettings.put("tempU", "C");
        mSettings.put("podelay", settings.getOrDefault("podelay", "1"));
        mSettings.put("fanC", "0");
        for (String key : new String[] {"temp", "curr", "volt", "humi"}) {
            mSettings.put(key, settings.getOrDefault(key, "0"));
        }
        mSettings.put("POD", "0");
        mSettings.put("seq", "1");
        mSettings.put("Tmax", "35");
        mSettings.put("Tmin", "25");
        mSettings.put("dispMode", "0");
        mSettings.put("tempT", "0");
        mSettings.put("currT", "0");
        mSettings.put("humiT", "0");
    }

    private boolean IsF2() {
        return mKind.equals("SiP-F2");
    }

    public synchronized void Start(String strAddress, int nPort) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(strAddress, nPort), 16);
        mServer.createContext("/", this::Handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mTftp = new DatagramSocket(new InetSocketAddress(strAddress, 69));
        Thread receiver = new Thread(this::ReceiveFirmware);
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * TFTP receiver on UDP port 69 (RFC 1350, write requests only), as after /?reboot: it stores
     * the uploaded firmware and reports the version on its first line.
     */
    private void ReceiveFirmware() {
        byte[] request = new byte[516];
        byte[] data = new byte[516];
        while (!mTftp.isClosed()) {
            try {
                DatagramPacket wrq = new DatagramPacket(request, request.length);
                mTftp.receive(wrq);
                // Only write requests are handled, and their file name and mode are ignored. A
                // read request or any other packet gets no reply here, where an RFC 1350 server
                // would answer with an error packet.
                if (request[1] != 2) continue;
                try (DatagramSocket transfer = new DatagramSocket(new InetSocketAddress(mTftp.getLocalAddress(), 0))) {
                    // A timeout throws out of this block and drops the transfer without resending
                    // the last acknowledgement. An RFC 1350 receiver would retransmit it and wait
                    // again.
                    transfer.setSoTimeout(5000);
                    java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
                    int nBlock = 0;
                    boolean bLast = false;
                    while (true) {
                        byte[] ack = {0, 4, (byte) (nBlock >> 8), (byte) nBlock};
                        transfer.send(new DatagramPacket(ack, 4, wrq.getSocketAddress()));
                        if (bLast) break;
                        DatagramPacket packet = new DatagramPacket(data, data.length);
                        // The sender's port is not checked, so a packet from another source is
                        // read as part of this transfer. An RFC 1350 server would answer it with
                        // an error and ignore it.
                        transfer.receive(packet);
                        int nNum = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                        // An error packet from the client is not recognised and is treated like a
                        // stray packet: the loop sends the same acknowledgement again until the
                        // timeout ends the transfer.
                        if (data[1] == 3 && nNum == ((nBlock + 1) & 0xffff)) {
                            image.write(data, 4, packet.getLength() - 4);
                            nBlock = nNum;
                            bLast = packet.getLength() < 516;
                        }
                    }
                    String strImage = new String(image.toByteArray(), StandardCharsets.US_ASCII);
                    synchronized (this) {
                        mSettings.put("ver", strImage.split("\n", 2)[0].trim());
                    }
                }
            } catch (IOException e) {
                // a closed socket ends the loop; a broken transfer waits for the next request
            }
        }
    }

    public synchronized void Stop() {
        if (mServer != null) {
            mTftp.close();
            mServer.stop(0);
            ((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
            mServer = null;
        }
    }

    /** A value of the device's state, for tests: sw1, sw1O, plugO, key, clock, plan1, GP1, ... */
    public synchronized String Get(String strKey) {
        Map<String, String> all = new LinkedHashMap<String, String>();
        Status(all);
        Setting(all);
        TimePlan(all);
        all.put("key", mKey);
        all.put("clock", mClock);
        all.put("GP1", mGroup[0]);
        all.put("GP2", mGroup[1]);
        all.put("reboots", Integer.toString(mReboots));
        for (int i = 0; i < mApr.length; i++) {
            all.put("apr" + (i + 1), mApr[i]);
        }
        return all.get(strKey);
    }

    /** Sets a reading or setting directly, as the device's own sensors or front panel would. */
    public synchronized void Set(String strKey, String strValue) {
        mSettings.put(strKey, strValue);
    }

    private void Handle(HttpExchange exchange) throws IOException {
        // jsoup sends a space as '+' and percent-encodes other characters.
        String strQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> reply = new LinkedHashMap<String, String>();
        int nCode = 200;
        try {
            nCode = Answer(strQuery == null ? "" : URLDecoder.decode(strQuery, StandardCharsets.UTF_8), reply) ? 200 : 404;
        } catch (RuntimeException e) {
            nCode = 400;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        for (Map.Entry<String, String> entry : reply.entrySet()) {
            xml.append('<').append(entry.getKey()).append('>').append(Escape(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        byte[] body = xml.append("</response>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(nCode, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String Escape(String str) {
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String Unwrap(String str) {
        return str.startsWith("(") && str.endsWith(")") ? str.substring(1, str.length() - 1) : str;
    }

    /** Answers one request; false for a request the device does not know. */
    private synchronized boolean Answer(String strQuery, Map<String, String> reply) {
        int nEq = strQuery.indexOf('=');
        String strKey = nEq < 0 ? strQuery : strQuery.substring(0, nEq);
        String strValue = nEq < 0 ? null : strQuery.substring(nEq + 1);
        if (strValue == null) {
            switch (strKey) {
                case "Status": Status(reply); return true;
                case "Setting": Setting(reply); return true;
                case "key": reply.put("key", mKey); return true;
                case "TimePlan": TimePlan(reply); return true;
                case "RAPR":
                    for (int i = 0; i < mApr.length; i++) reply.put("sw" + (i + 1), mApr[i]);
                    return true;
                case "RGP": reply.put("GP1", mGroup[0]); reply.put("GP2", mGroup[1]); return true;
                case "GP1ON": SwitchInTurn(mGroup[0], "1", null); break;
                case "GP1OFF": SwitchInTurn(mGroup[0], "0", null); break;
                case "GP2ON": SwitchInTurn(mGroup[1], "1", null); break;
                case "GP2OFF": SwitchInTurn(mGroup[1], "0", null); break;
                case "reboot": mReboots++; break;
                default: return false;
            }
            reply.put("result", "OK");
            return true;
        }
        if (strKey.matches("sw[1-8]") && Outlet(strKey) < mSw.length) {
            mSw[Outlet(strKey)] = strValue.equals("1") ? "1" : "0";
        } else if (strKey.matches("sw[1-8]O") && Outlet(strKey) < mSw.length) {
            mSwName[Outlet(strKey)] = Unwrap(strValue);
        } else if (strKey.equals("plugO")) {
            mName = Unwrap(strValue);
        } else if (strKey.equals("wPW")) {
            mKey = Unwrap(strValue);
        } else if (strKey.equals("defPW")) {
            if (strValue.equals("RT" + mMac + "$!")) mKey = mFactoryKey;
        } else if (strKey.equals("RTCSetting")) {
            mClock = strValue;
        } else if (strKey.equals("SWRST")) {
            SwitchInTurn(strValue, "0", "1");
        } else if (strKey.equals("WGP")) {
            String[] parts = strValue.split("-");
            mGroup[Integer.parseInt(parts[0]) - 1] = parts[1];
        } else if (strKey.equals("Plan")) {
            int nDash = strValue.indexOf('-');
            mPlan[Integer.parseInt(strValue.substring(0, nDash)) - 1] = strValue.substring(nDash + 1);
        } else if (strKey.equals("WAPR")) {
            String[] parts = strValue.split("-", 3);
            mApr[Integer.parseInt(parts[0]) - 1] = parts[1] + "-" + parts[2];
        } else if (strKey.equals("delay")) {
            mSettings.put("podelay", Integer.toString(Integer.parseInt(strValue)));
        } else if (strKey.equals("FAN")) {
            mSettings.put("fanC", strValue);
        } else if (strKey.equals("tUnit")) {
            if (!strValue.equals(mSettings.get("tempU"))) {
                for (String key : new String[] {"Tmax", "Tmin"}) { // fan temperatures follow the unit
                    float fDegrees = Float.parseFloat(mSettings.get(key));
                    mSettings.put(key, Integer.toString(Math.round(strValue.equals("F") ? fDegrees * 9 / 5 + 32 : (fDegrees - 32) * 5 / 9)));
                }
            }
            mSettings.put("tempU", strValue);
        } else {
            mSettings.put(strKey, strValue);
        }
        reply.put("result", "OK");
        return true;
    }

    private static int Outlet(String strKey) {
        return strKey.charAt(2) - '1';
    }

    private void Status(Map<String, String> reply) {
        reply.put("type", mKind);
        for (int i = 0; i < mSw.length; i++) reply.put("sw" + (i + 1), mSw[i]);
        if (!IsF2()) {
            for (String key : new String[] {"temp", "curr", "volt", "humi"}) reply.put(key, mSettings.get(key));
            reply.put("alarm", Integer.toString(Alarm()));
        }
        reply.put("poding", Integer.toString(mPoding));
    }

    /** Decimal digits: hundreds temperature, tens humidity, ones current; a threshold of 0 is off. */
    private int Alarm() {
        return 100 * Over("temp", "tempT", 1) + 10 * Over("humi", "humiT", 1) + Over("curr", "currT", 1000);
    }

    private int Over(String strReading, String strThreshold, float fScale) {
        float fThreshold = Float.parseFloat(mSettings.get(strThreshold));
        return fThreshold > 0 && Float.parseFloat(mSettings.get(strReading)) / fScale > fThreshold ? 1 : 0;
    }

    private void Setting(Map<String, String> reply) {
        reply.put("MAC", mMac);
        reply.put("plugO", mName);
        for (Map.Entry<String, String> entry : mSettings.entrySet()) {
            if (!entry.getKey().matches("temp|curr|volt|humi")) reply.put(entry.getKey(), entry.getValue());
        }
        for (int i = 0; i < mSw.length; i++) reply.put("sw" + (i + 1) + "O", mSwName[i]);
    }

    private void TimePlan(Map<String, String> reply) {
        for (int i = 0; i < 8; i++) reply.put("plan" + (i + 1), mPlan[i]);
    }

    /**
     * Switches the outlets whose bit is 1 one after another, podelay seconds apart, with poding 1
     * until done; a reset (strThen given) turns each off and back on.
     */
    private void SwitchInTurn(final String strBits, final String strFirst, final String strThen) {
        final long nDelayMs = Long.parseLong(mSettings.get("podelay")) * 1000;
        mPoding = 1;
        Thread worker = new Thread(() -> {
            try {
                for (int i = 0; i < mSw.length && i < strBits.length(); i++) {
                    if (strBits.charAt(i) != '1') continue;
                    synchronized (DeviceStub.this) { mSw[i] = strFirst; }
                    Thread.sleep(nDelayMs);
                    if (strThen != null) {
                        synchronized (DeviceStub.this) { mSw[i] = strThen; }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (DeviceStub.this) { mPoding = 0; }
        });
        worker.setDaemon(true);
        worker.start();
    }

    /** Settings given as "key=value" words. */
    public static Map<String, String> Args(String[] args) {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        for (String arg : args) {
            int nEq = arg.indexOf('=');
            settings.put(arg.substring(0, nEq), arg.substring(nEq + 1));
        }
        return settings;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = Args(args);
        new DeviceStub(settings).Start(settings.getOrDefault("address", "127.0.0.20"),
                Integer.parseInt(settings.getOrDefault("port", "80")));
        System.out.println("SiP device stand-in " + settings + " running; Ctrl-C stops it");
    }
}
