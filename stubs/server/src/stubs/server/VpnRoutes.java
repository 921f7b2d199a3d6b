// Stand-in for the app's back end: ending a device's VPN plan from the home screen's settings, by card
// (Stripe) or PayPal. The plan ends and its login is cleared; a PayPal subscription is cancelled too.
// The server configs and key files the settings panel imports come from VpnModule's cert/ folder.
package stubs.server;

import java.util.Map;

class VpnRoutes {

    private final StubServer server;

    VpnRoutes(StubServer server) {
        this.server = server;
        server.routes.put("/api/cancelvpn", (ex, p) -> StubServer.sendJson(ex, cancelVpn(p, false)));
        server.routes.put("/api/paypalvpnsubcancel", (ex, p) -> StubServer.sendJson(ex, cancelVpn(p, true)));
    }

    private Map<String, Object> cancelVpn(Map<String, String> p, boolean payPal) {
        String missing = StubServer.missing(p, "api_token", "deviceid");
        if (missing != null) {
            return StubServer.error(missing);
        }
        Device d = server.devices.get(p.get("deviceid"));
        if (d == null) {
            return StubServer.error("Device does not exist");
        }
        if (!d.vpnPaid) {
            return StubServer.error("Device has no VPN plan");
        }
        if (payPal) {
            server.payments.cancelPayPalVpn(d);
        }
        d.vpnPaid = false;
        d.vpnUsername = "";
        d.vpnPassword = "";
        return StubServer.success();
    }
}
