// Stand-in for the app's back end: the VPN module's folder (de.blinkt.openvpn.utils.Utils.DEVICEID_FOLDER_URL)
// with its account scripts (checkVPN.php, viewVPN.php, cancelVPN.php), its partner-apps list and
// logos, and the per-country VPN configs and key files of the VPN certificate service.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class VpnModule {

    static final String FOLDER = "/VPN/";
    private static final List<String> KEY_FILES = Arrays.asList("ca_crt", "client_crt", "client_key", "ta_key");

    private final StubServer server;

    VpnModule(StubServer server) {
        this.server = server;
        server.routes.put(FOLDER + "checkVPN.php", (ex, p) -> StubServer.sendJson(ex, checkVpn(p)));
        server.routes.put(FOLDER + "viewVPN.php", (ex, p) -> StubServer.sendJson(ex, viewVpn(p)));
        server.routes.put(FOLDER + "cancelVPN.php", (ex, p) -> sendText(ex, 200, cancelVpn(p)));
        server.routes.put(FOLDER + "apps.txt", this::appsList);
        server.prefixRoutes.put(FOLDER + "logos/", server::staticFile);
        server.prefixRoutes.put(FOLDER + "cert/", this::certFile);
    }

    // ---- Account scripts: a device's VPN login exists only after a VPN payment ----

    private Map<String, Object> checkVpn(Map<String, String> p) {
        String missing = StubServer.missing(p, "Username", "Password", "Client");
        if (missing != null) {
            return status("error", missing);
        }
        for (Device d : server.devices.values()) {
            if (d.vpnPaid && d.vpnUsername.equals(p.get("Username")) && d.vpnPassword.equals(p.get("Password"))) {
                return status("success", null);
            }
        }
        return status("failed", "Wrong username or password");
    }

    private Map<String, Object> viewVpn(Map<String, String> p) {
        String missing = StubServer.missing(p, "EmailAddress", "Client");
        if (missing != null) {
            return status("error", missing);
        }
        String email = p.get("EmailAddress");
        for (Device d : server.devices.values()) {
            if (d.vpnPaid && d.email.equalsIgnoreCase(email)) {
                server.mail(email, "your VPN login is username " + d.vpnUsername + ", password " + d.vpnPassword);
                return status("success", null);
            }
        }
        return status("failed", "User does not exist");
    }

    // Plain text: "Cancelled" when the plan ended.
    private String cancelVpn(Map<String, String> p) {
        String missing = StubServer.missing(p, "DeviceID", "Client");
        if (missing != null) {
            return missing;
        }
        Device d = server.devices.get(p.get("DeviceID"));
        if (d == null) {
            return "Device does not exist";
        }
        if (!d.vpnPaid) {
            return "No VPN subscription";
        }
        d.vpnPaid = false;
        d.vpnUsername = "";
        d.vpnPassword = "";
        return "Cancelled";
    }

    // ---- Partner apps: "logoURL;name;package" lines, the logos served from this folder ----

    private void appsList(HttpExchange ex, Map<String, String> p) throws IOException {
        String logos = "http://" + ex.getRequestHeaders().getFirst("Host") + FOLDER + "logos/";
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(new File(server.dataDir, "VPN/apps.txt").toPath())) {
            String[] f = line.split(";");
            if (!line.startsWith("#") && f.length == 3) {
                out.append(logos).append(f[0]).append(';').append(f[1]).append(';').append(f[2]).append('\n');
            }
        }
        sendText(ex, 200, out.toString());
    }

    // ---- The certificate service: cert/<country>/ovpn and cert/<country>/<key file>, for a token ----

    private void certFile(HttpExchange ex, Map<String, String> p) throws IOException {
        String missing = StubServer.missing(p, "api_token");
        if (missing != null) {
            sendText(ex, 401, missing);
            return;
        }
        String[] parts = ex.getRequestURI().getPath().substring((FOLDER + "cert/").length()).split("/");
        File config = new File(server.dataDir, "VPN/cert/" + parts[0] + ".ovpn");
        if (parts.length != 2 || parts[0].contains(".") || !config.isFile()) {
            sendText(ex, 404, "No such country");
            return;
        }
        File f = parts[1].equals("ovpn") ? config
                : KEY_FILES.contains(parts[1]) ? new File(server.dataDir, "VPN/cert/" + parts[1]) : null;
        if (f == null) {
            sendText(ex, 404, "No such file");
            return;
        }
        StubServer.send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(f.toPath()));
    }

    private static Map<String, Object> status(String status, String error) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        if (error != null) {
            r.put("error", error);
        }
        return r;
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        StubServer.send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
