/*
 * Covers the PayPal checkout path for an unpaid device while the shared server has PayPal switched
 * on. The setup checks that the URL the web view last loaded joins the charge address, device id,
 * MAC address and price, then fetches that page into page. The tests then wait for the activity's
 * polling of the access state. It stays on the checkout while the device is unpaid, and moves to
 * the VPN offer once the server activates the subscription between polls.
 */
package org.tellarel.x.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PayPal_Pay_ActivityTest extends AppTestBase {

    private String page;

    @Before
    public void openPayPalPaymentForUnpaidDevice() throws Exception {
        server.setPayPal(true);
        registerAndConfirm("me@example.com");
        host.launch();
        // The web view shows the checkout page; load it as the web view would.
        String url = shadowOf((WebView) host.find("webView")).getLastLoadedUrl();
        assertEquals(API.PAYPAL_APP_ACCESS_CHARGE + DEVICE + "/" + BoxXApp.getmInstance().getMacAddress() + "/"
                + Constant.STR_APP_ACCESS_PRICE_PAYPAL, url);
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String accessState() throws Exception {
        return new JSONObject(post(API.CHECK_DEVICE_ID, "deviceid", DEVICE)).getString("access_state");
    }

    @Test
    public void checkoutPageShowsWhatIsBoughtAndPollingFindsItUnpaid() throws Exception {
        assertTrue(page, page.contains("App access and support: 9.99 USD per month"));
        assertTrue(page, page.contains(DEVICE));

        // The wait gives the poll time to run against the unpaid record; the screen and the access
        // state must not change.
        host.waitFor(60);

        assertEquals(PayPal_Pay_Activity.class, host.current().getClass());
        assertEquals("user needs to pay", accessState());
    }

    @Test
    public void subscriptionActivatedBetweenPollsOpensVpnOffer() throws Exception {
        host.waitFor(60);
        assertEquals(PayPal_Pay_Activity.class, host.current().getClass());

        // Activation comes only after a first wait, so a later poll is the one that sees access
        // and opens the VPN offer with VPN set to launch.
        server.payments.activatePayPalAppAccess(DEVICE);
        host.waitFor(60);

        assertEquals(VPNAccessPaymentActivity.class, host.current().getClass());
        assertEquals("launch", host.current().getIntent().getStringExtra("VPN"));
        assertEquals("access", accessState());
    }
}
