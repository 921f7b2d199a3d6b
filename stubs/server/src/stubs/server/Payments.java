// Stand-in for the app's back end: app-access, IPTV and VPN payments (Stripe charges and
// subscriptions, the PayPal checkout pages and subscription checks) and the one free IPTV trial.
// No money moves here. A payment is recorded only when the app reports an answer that the billing
// stand-ins give only when a test asks them to (a "tok_" card token, a subscription this server
// issued and the app confirmed, a PaymentIntent this server created), or when a test's own call
// makes a PayPal subscription active.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Payments {

    private static final String APP = "appaccess";
    private static final String VPN = "vpn";
    private static final String IPTV = "iptv";

    // The monthly prices the PayPal checkout pages sell, as the app puts them in the page address.
    private static final String APP_ACCESS_PRICE = "9.99";
    private static final String VPN_PRICE = "4.99";

    private static final long TRIAL_MILLIS = 24 * 60 * 60 * 1000L;

    /** A PaymentIntent or a subscription this server created for a device, not yet paid. */
    private static class Pending {
        final Device device;
        final String kind;
        final BigDecimal amount;
        final String description;

        Pending(Device device, String kind, BigDecimal amount, String description) {
            this.device = device;
            this.kind = kind;
            this.amount = amount;
            this.description = description;
        }
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();

    // Client secret -> PaymentIntent; subscription id -> subscription waiting for its confirmation.
    private final Map<String, Pending> intents = new HashMap<>();
    private final Map<String, Pending> subscriptions = new HashMap<>();
    private final Set<String> usedTokens = new HashSet<>();
    // PayPal subscriptions begun on a checkout page: device -> status.
    private final Map<Device, String> payPalAppAccess = new HashMap<>();
    private final Map<Device, String> payPalVpn = new HashMap<>();
    private boolean nextSubscriptionIncomplete;

    Payments(StubServer server) {
        this.server = server;
        server.routes.put("/api/appaccesscharge", (ex, p) -> StubServer.sendJson(ex, charge(p, APP)));
        server.routes.put("/api/vpnaccesscharge", (ex, p) -> StubServer.sendJson(ex, charge(p, VPN)));
        server.routes.put("/api/iptvcharge", (ex, p) -> StubServer.sendJson(ex, iptvCharge(p)));
        server.routes.put("/api/paypalappaccesssubcheck", (ex, p) -> StubServer.sendJson(ex, payPalSubCheck(p, APP)));
        server.routes.put("/api/paypalvpnsubcheck", (ex, p) -> StubServer.sendJson(ex, payPalSubCheck(p, VPN)));
        server.prefixRoutes.put("/paypal/appaccess/", (ex, p) -> checkoutPage(ex, APP));
        server.prefixRoutes.put("/paypal/vpnaccess/", (ex, p) -> checkoutPage(ex, VPN));
    }

    // ---- Methods for tests: what only the payment services could answer ----

    /** The next subscription a card starts needs its first payment confirmed ("incomplete"). */
    public void nextSubscriptionNeedsConfirmation() {
        synchronized (server) {
            nextSubscriptionIncomplete = true;
        }
    }

    /** PayPal reports paid the app-access subscription the checkout page began for this device. */
    public void activatePayPalAppAccess(String deviceid) {
        activatePayPal(deviceid, APP);
    }

    /** PayPal reports paid the VPN subscription the checkout page began for this device. */
    public void activatePayPalVpn(String deviceid) {
        activatePayPal(deviceid, VPN);
    }

    private void activatePayPal(String deviceid, String kind) {
        synchronized (server) {
            Device d = server.devices.get(deviceid);
            if (d == null || !payPal(kind).containsKey(d)) {
                throw new IllegalStateException("No PayPal checkout was begun for " + deviceid);
            }
            payPal(kind).put(d, "ACTIVE");
            activate(d, kind);
        }
    }

    /**
     * What IPTV content answers this device: "" (allowed: paid, or within its free trial), "trial"
     * (it may still take its one free trial) or "Client must pay first".
     */
    public String iptvState(String deviceid) {
        synchronized (server) {
            Device d = server.devices.get(deviceid);
            if (d == null) {
                return "Client must pay first";
            }
            if (d.iptvPaid) {
                return "";
            }
            if (d.trialStart == 0) {
                return "trial";
            }
            return System.currentTimeMillis() < d.trialStart + TRIAL_MILLIS ? "" : "Client must pay first";
        }
    }

    // ---- App access and VPN by card (Stripe subscriptions), and the package picker's intent ----

    private Map<String, Object> charge(Map<String, String> p, String kind) {
        Map<String, Object> error = server.confirmedError(p);
        if (error != null) {
            return error;
        }
        Device d = server.devices.get(p.get("deviceid"));
        String token = p.getOrDefault("stripeToken", "");
        String subid = p.getOrDefault("subid", "");

        if (!token.isEmpty()) {
            // A card token starts the subscription; each token pays once.
            if (!token.startsWith("tok_") || !usedTokens.add(token)) {
                return StubServer.error("Invalid card token");
            }
            BigDecimal amount = amount(p);
            if (amount == null) {
                return StubServer.error("Invalid amount");
            }
            if (!nextSubscriptionIncomplete) {
                return activate(d, kind);
            }
            nextSubscriptionIncomplete = false;
            String id = "sub_" + hex(12);
            subscriptions.put(id, new Pending(d, kind, amount, ""));
            Map<String, Object> r = StubServer.success();
            r.put("status", "incomplete");
            r.put("client_secret", "pi_" + hex(12) + "_secret_" + hex(12));
            r.put("subid", id);
            return r;
        }
        if (!subid.isEmpty()) {
            // The app confirmed the first payment of a subscription this server issued.
            Pending sub = subscriptions.get(subid);
            if (sub == null || sub.device != d || !sub.kind.equals(kind) || !"true".equals(p.get("payment_success"))) {
                return StubServer.error("Unknown subscription");
            }
            subscriptions.remove(subid);
            return activate(d, kind);
        }
        if (kind.equals(APP) && "false".equals(p.get("payment_success"))) {
            // The package picker asks for a PaymentIntent for the chosen package.
            return createIntent(d, APP, p, "");
        }
        return StubServer.error("No payment to record");
    }

    /** Records the paid subscription and answers "active" (with the VPN credentials for VPN). */
    private Map<String, Object> activate(Device d, String kind) {
        Map<String, Object> r = StubServer.success();
        r.put("status", "active");
        if (kind.equals(APP)) {
            d.appAccess = true;
        } else {
            d.vpnPaid = true;
            if (d.vpnUsername.isEmpty()) {
                d.vpnUsername = "vpn" + (100000 + random.nextInt(900000));
                d.vpnPassword = hex(8);
            }
            r.put("vpn_username", d.vpnUsername);
            r.put("vpn_password", d.vpnPassword);
        }
        return r;
    }

    // ---- IPTV: PaymentIntent, its payment, the PayPal payment, the free trial ----

    private Map<String, Object> iptvCharge(Map<String, String> p) {
        Map<String, Object> error = server.confirmedError(p);
        if (error != null) {
            return error;
        }
        Device d = server.devices.get(p.get("deviceid"));
        if ("FreeTrial".equals(p.get("stripeToken"))) {
            if (d.trialStart != 0) {
                return StubServer.error("The free trial has already been used on this device");
            }
            d.trialStart = System.currentTimeMillis();
            return StubServer.success();
        }
        String missing = StubServer.missing(p, "description", "payment_success");
        if (missing != null) {
            return StubServer.error(missing);
        }
        if ("false".equals(p.get("payment_success"))) {
            return createIntent(d, IPTV, p, p.get("description"));
        }
        BigDecimal amount = amount(p);
        if (!"true".equals(p.get("payment_success")) || amount == null) {
            return StubServer.error("Invalid payment report");
        }
        // Paid by card: the PaymentIntent this server created for this device and plan. Paid
        // through the PayPal SDK (the server hands out a PayPal client id): as the app reports it.
        if (!takeIntent(d, amount, p.get("description")) && !server.payPal) {
            return StubServer.error("No payment was started for this plan");
        }
        d.iptvPaid = true;
        return StubServer.success();
    }

    private Map<String, Object> createIntent(Device d, String kind, Map<String, String> p, String description) {
        BigDecimal amount = amount(p);
        if (amount == null) {
            return StubServer.error("Invalid amount");
        }
        String secret = "pi_" + hex(12) + "_secret_" + hex(12);
        intents.put(secret, new Pending(d, kind, amount, description));
        Map<String, Object> r = StubServer.success();
        r.put("payment_intent_client_secret", secret);
        return r;
    }

    private boolean takeIntent(Device d, BigDecimal amount, String description) {
        for (Iterator<Pending> i = intents.values().iterator(); i.hasNext(); ) {
            Pending intent = i.next();
            if (intent.device == d && intent.kind.equals(IPTV) && intent.amount.compareTo(amount) == 0
                    && intent.description.equals(description)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    // ---- PayPal: checkout pages and subscription checks ----

    /** GET /paypal/{appaccess|vpnaccess}/{deviceid}/{macaddress}/{price}: what is being bought. */
    private void checkoutPage(HttpExchange ex, String kind) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Device d = parts.length == 6 ? server.devices.get(parts[3]) : null;
        String price = kind.equals(APP) ? APP_ACCESS_PRICE : VPN_PRICE;
        if (d == null || !d.confirmed) {
            page(ex, 404, "<p>This device is not registered.</p>");
            return;
        }
        if (!parts[5].equals(price)) {
            page(ex, 400, "<p>The price asked for is not the price of this plan (" + price + " USD).</p>");
            return;
        }
        payPal(kind).putIfAbsent(d, "APPROVAL_PENDING");
        page(ex, 200, "<h1>PayPal checkout</h1>"
                + "<p>" + (kind.equals(APP) ? "App access and support" : "VPN access") + ": " + price
                + " USD per month, renewed monthly.</p>"
                + "<p>Device " + d.deviceid.replace("&", "&amp;").replace("<", "&lt;") + "</p>"
                + "<p>Subscription status: " + payPal(kind).get(d) + "</p>"
                + "<p>PayPal cannot be reached from this server: it is a stand-in and takes no payment.</p>");
    }

    private Map<String, Object> payPalSubCheck(Map<String, String> p, String kind) {
        Map<String, Object> error = server.confirmedError(p);
        if (error != null) {
            return error;
        }
        Device d = server.devices.get(p.get("deviceid"));
        String status = payPal(kind).getOrDefault(d, "INACTIVE");
        Map<String, Object> r = status.equals("ACTIVE") ? activate(d, kind) : StubServer.success();
        r.put("status", status);
        return r;
    }

    /** Cancels the PayPal VPN subscription begun for this device, if any (the VPN plan ends). */
    void cancelPayPalVpn(Device d) {
        payPalVpn.replace(d, "CANCELLED");
    }

    private Map<Device, String> payPal(String kind) {
        return kind.equals(APP) ? payPalAppAccess : payPalVpn;
    }

    // ---- Helpers ----

    private static BigDecimal amount(Map<String, String> p) {
        try {
            BigDecimal amount = new BigDecimal(p.getOrDefault("amount", ""));
            return amount.signum() > 0 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static void page(HttpExchange ex, int status, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Checkout</title></head><body>"
                + body + "</body></html>";
        StubServer.send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
