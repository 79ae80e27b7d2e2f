package sipstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud version service of the firmware upgrade (cloud.example can't be had
 * here), over HTTPS. POST /updateSiP/api_readVersion.php with type answers the newest version of
 * that type as newVer; POST /updateSiP/api_setVersion.php with type and version records an
 * install. The Basic account must be base64 of a device's "<12 hex digits>:<the same MAC with
 * colons>", else 401; an unknown type gets 404.
 */
public class CloudStub {

    private final Map<String, String> mVersions = new LinkedHashMap<String, String>();
    /** "MAC type version" of every install recorded. */
    public final List<String> mInstalls = new ArrayList<String>();
    private HttpsServer mServer;

    /** strVersions such as "SiP-F2:V2.1,SiP-U2:V3.0". */
    public CloudStub(String strVersions) {
        for (String strPair : strVersions.split(",")) {
            mVersions.put(strPair.split(":")[0], strPair.split(":")[1]);
        }
    }

    /** Serves HTTPS with the key in a PKCS12 key store. */
    public synchronized void Start(String strAddress, int nPort, String strKeyStore, String strPassword) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(strKeyStore)) {
            keys.load(in, strPassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, strPassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(strAddress, nPort), 16);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/updateSiP/", this::Handle);
        mServer.start();
    }

    public synchronized void Stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The device MAC (12 hex digits) of a valid account, or null. */
    private static String Device(String strAuth) {
        if (strAuth == null || !strAuth.startsWith("Basic ")) {
            return null;
        }
        String[] parts = new String(Base64.getDecoder().decode(strAuth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        boolean bValid = parts.length == 2 && parts[0].matches("[0-9A-Fa-f]{12}")
                && parts[1].replace(":", "").equalsIgnoreCase(parts[0]) && parts[1].matches("(..:){5}..");
        return bValid ? parts[0] : null;
    }

    private synchronized void Handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = BoxServerStub.Form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String strMac = Device(exchange.getRequestHeaders().getFirst("Authorization"));
        String strType = form.get("type");
        String strPath = exchange.getRequestURI().getPath();
        String strReply = "";
        int nCode = 200;
        if (strMac == null) {
            nCode = 401;
        } else if (!mVersions.containsKey(strType)) {
            nCode = 404;
        } else if (strPath.endsWith("/api_readVersion.php")) {
            strReply = "<newVer>" + mVersions.get(strType) + "</newVer>";
        } else if (strPath.endsWith("/api_setVersion.php")) {
            mInstalls.add(strMac + " " + strType + " " + form.get("version"));
            strReply = "<result>OK</result>";
        } else {
            nCode = 404;
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + strReply + "</response>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(nCode, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
