/*
 * Drives the VPN access offer through its card (Stripe) and PayPal routes against the test server,
 * then checks where navigation ends and whether credentials were issued. Each test opens the offer
 * with a "VPN" extra naming its caller, or none, picks the option and presses next. The results
 * are read from two places: the server's device check and the credentials BoxXApp holds. The
 * PayPal tests fetch the page the web view was sent to, and the offer only finishes after the
 * server marks the subscription active.
 */
package org.tellarel.x.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.activity.media.HomeActivity;
import org.tellarel.x.utils.SharePrefUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class VPNAccessPaymentActivityTest extends AppTestBase {

    /**
     * Runs before every test, so each offer opens for a device set up by paidDeviceWithEmail.
     */
    @Before
    public void paidDevice() throws Exception {
        paidDeviceWithEmail();
    }

    /** Opens the offer as its callers do, with what start-up read for this server. */
    private Activity open(String from, boolean payPal) {
        return openPaymentScreen(new Intent(host.app, VPNAccessPaymentActivity.class).putExtra("VPN", from), payPal);
    }

    /**
     * Asks the server's device check about DEVICE; vpn_username stays empty until a payment has
     * been activated, as the tests below assert.
     */
    private JSONObject checkDevice() throws Exception {
        return new JSONObject(post(API.CHECK_DEVICE_ID, "deviceid", DEVICE));
    }

    @Test
    public void offerIsRecordedAndDeclinedCardGivesNoVpn() throws Exception {
        open("launch", false);
        // Merely opening the offer sets this flag, before anything is chosen.
        assertTrue(SharePrefUtil.getBoolean(host.app, "Has_Showed_VPN_Pay", false));

        // Choosing radioButton before btn_next leads on to payment; without it, as in
        // skippingTheOfferAtLaunchGoesHome, btn_next goes to HomeActivity.
        host.click("radioButton");
        host.click("btn_next");
        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
        assertTrue(host.screen().contains("VPN Access"));
        assertTrue(host.screen().contains("$4.99"));
        // No paid answer was set on Stripe here, so the card token step fails, the error text
        // shows and the server issues no username.
        payByCard();

        assertTrue(host.screen().contains("There are some error in creating stripe card token."));
        assertEquals("", checkDevice().getString("vpn_username"));
    }

    @Test
    public void skippingTheOfferAtLaunchGoesHome() {
        open("launch", false);

        host.click("btn_next");

        assertEquals(HomeActivity.class, host.current().getClass());
    }

    @Test
    public void backClosesAnOfferOpenedWithoutItsCaller() {
        Activity offer = open(null, false);

        // With no caller named, back has only to finish the offer.
        host.back();

        assertTrue(offer.isFinishing());
    }

    @Test
    public void payPalSubscriptionForAnOfferOpenedWithoutItsCallerGivesCredentials() throws Exception {
        Activity offer = open(null, true);
        host.click("radioButton");
        host.click("btn_next");
        // Fetches the page the web view was sent to, as loading it would; the body itself is
        // discarded.
        try (InputStream in = new URL(shadowOf((WebView) host.find("webView")).getLastLoadedUrl()).openStream()) {
            in.readAllBytes();
        }

        // The subscription only counts once the server marks it active, and waitFor gives the
        // screen time to see that.
        server.payments.activatePayPalVpn(DEVICE);
        host.waitFor(60);

        assertTrue(offer.isFinishing());
        assertEquals(checkDevice().getString("vpn_username"), BoxXApp.getVPN_UserName());
    }

    @Test
    public void paidCardGivesVpnCredentialsAndGoesHome() throws Exception {
        Activity offer = open("launch", false);
        host.click("radioButton");
        host.click("btn_next");

        // Makes the next card answer a paid one, so this run succeeds where the first test's card
        // fails.
        Stripe.setNextAnswerPaid();
        payByCard();

        assertEquals(HomeActivity.class, host.current().getClass());
        assertTrue(offer.isFinishing());
        JSONObject check = checkDevice();
        assertFalse(check.getString("vpn_username").isEmpty());
        assertEquals(check.getString("vpn_username"), BoxXApp.getVPN_UserName());
        assertEquals(check.getString("vpn_password"), BoxXApp.getVPN_Password());
    }

    @Test
    public void payPalSubscriptionGivesCredentialsOnceActive() throws Exception {
        Activity offer = open("Settings", true);
        host.click("radioButton");
        host.click("btn_next");
        assertEquals(PayPal_Pay_Activity.class, host.current().getClass());
        String url = shadowOf((WebView) host.find("webView")).getLastLoadedUrl();
        // The charge URL joins the base, the device id, the MAC address and the PayPal price with
        // slashes.
        assertEquals(API.PAYPAL_VPN_ACCESS_CHARGE + DEVICE + "/" + BoxXApp.getmInstance().getMacAddress() + "/"
                + Constant.STR_VPN_PRICE_PAYPAL, url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("VPN access: 4.99 USD per month"));
        }
        // Before activation, waiting leaves the PayPal screen open and no username on the server,
        // so the success below rests on activatePayPalVpn.
        host.waitFor(60);
        assertEquals(PayPal_Pay_Activity.class, host.current().getClass());
        assertEquals("", checkDevice().getString("vpn_username"));

        server.payments.activatePayPalVpn(DEVICE);
        host.waitFor(60);

        assertTrue(offer.isFinishing());
        JSONObject check = checkDevice();
        assertFalse(check.getString("vpn_username").isEmpty());
        assertEquals(check.getString("vpn_username"), BoxXApp.getVPN_UserName());
        assertEquals(check.getString("vpn_password"), BoxXApp.getVPN_Password());
    }
}
