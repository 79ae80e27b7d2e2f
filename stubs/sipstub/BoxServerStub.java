/*
 * Serves box data held in memory as XML over HTTP. Every request must send Basic credentials that
 * match the constructor's account and password, or it gets 401. The query Status lists each box's
 * id, name and alarm. The query Setting renames the box named by the form field boxID to
 * buildingName, and gives 404 if the box is unknown or the field is missing. Handle is
 * synchronized, so a rename and a listing never interleave.
 */
package sipstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the box server that BoxActivity reads (the real server can't be had here).
 * POST /?Status with "Authorization: Basic base64(account:password)" lists the boxes as freq (id),
 * type (name) and alarm; a wrong account gets 401. POST /?Setting with boxID and buildingName
 * renames that box.
 *
 * Standalone: java stubs/sipstub/BoxServerStub.java address=127.0.0.30 account=admin
 * password=secret boxes=B1:Building-A:0,B2:Building-B:1
 */
public class BoxServerStub {

    private final String mAccount, mPassword;
    /** Box id to {name, alarm}. */
    private final Map<String, String[]> mBoxes = new LinkedHashMap<String, String[]>();
    private HttpServer mServer;

    public BoxServerStub(String strAccount, String strPassword, String strBoxes) {
        mAccount = strAccount;
        mPassword = strPassword;
        for (String strBox : strBoxes.split(",")) {
            String[] parts = strBox.split(":");
            mBoxes.put(parts[0], new String[] {parts[1], parts[2]});
        }
    }

    public synchronized void Start(String strAddress, int nPort) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(strAddress, nPort), 16);
        mServer.createContext("/", this::Handle);
        mServer.start();
    }

    public synchronized void Stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private boolean Authorized(HttpExchange exchange) {
        String strAuth = exchange.getRequestHeaders().getFirst("Authorization");
        String strExpected = "Basic " + Base64.getEncoder().encodeToString(
                (mAccount + ":" + mPassword).getBytes(StandardCharsets.UTF_8));
        return strExpected.equals(strAuth);
    }

    private synchronized void Handle(HttpExchange exchange) throws IOException {
        String strQuery = exchange.getRequestURI().getQuery();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        int nCode = 200;
        if (!Authorized(exchange)) {
            nCode = 401;
            xml.append("<error>Unauthorized</error>");
        } else if ("Status".equals(strQuery)) {
            for (Map.Entry<String, String[]> box : mBoxes.entrySet()) {
                xml.append("<box><freq>").append(box.getKey()).append("</freq><type>")
                        .append(box.getValue()[0]).append("</type><alarm>")
                        .append(box.getValue()[1]).append("</alarm></box>");
            }
        } else if ("Setting".equals(strQuery)) {
            Map<String, String> form = Form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] box = mBoxes.get(form.get("boxID"));
            if (box != null && form.get("buildingName") != null) {
                box[0] = form.get("buildingName");
                xml.append("<result>OK</result>");
            } else {
                nCode = 404;
            }
        } else {
            nCode = 404;
        }
        byte[] body = xml.append("</response>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(nCode, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The fields of a form-encoded request body. */
    static Map<String, String> Form(String strBody) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String strPair : strBody.split("&")) {
            int nEq = strPair.indexOf('=');
            if (nEq > 0) {
                form.put(URLDecoder.decode(strPair.substring(0, nEq), StandardCharsets.UTF_8),
                        URLDecoder.decode(strPair.substring(nEq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        new BoxServerStub(settings.getOrDefault("account", "admin"), settings.getOrDefault("password", "secret"),
                settings.getOrDefault("boxes", "B1:Building-A:0,B2:Building-B:1"))
                .Start(settings.getOrDefault("address", "127.0.0.30"), Integer.parseInt(settings.getOrDefault("port", "80")));
        System.out.println("Box server stand-in " + settings + " running; Ctrl-C stops it");
    }
}
