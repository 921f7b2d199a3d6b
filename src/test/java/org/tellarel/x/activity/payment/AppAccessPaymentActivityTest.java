/*
 * Checks the app access plan screen for a registered device: next with no package chosen shows a
 * prompt, and with the second option chosen next opens the card screen with a pi_ client secret
 * and an amount of 47.99. The server still reports the device as needing to pay.
 */
package org.tellarel.x.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;

public class AppAccessPaymentActivityTest extends AppTestBase {

    @Test
    public void packageMustBeChosenThenItsPaymentOpensCardScreen() throws Exception {
        registerAndConfirm("me@example.com");
        // The device id is set on the app instance, so the plan screen and the later server check
        // use the same DEVICE.
        BoxXApp.getmInstance().setDevice_id(DEVICE);
        host.start(new Intent(host.app, AppAccessPaymentActivity.class), -1);

        host.click("btn_next");
        assertTrue(host.screen().contains("Please select one package for app access"));
        host.click("btn_ok");

        host.click("radioButton_option2");
        host.click("btn_next");

        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
        Intent card = host.current().getIntent();
        assertEquals("AppAccess", card.getStringExtra("PayType"));
        assertTrue(card.getStringExtra("client_secret").startsWith("pi_"));
        assertEquals(47.99, card.getDoubleExtra("amount", 0), 0);
        JSONObject check = new JSONObject(post(API.CHECK_DEVICE_ID, "deviceid", DEVICE));
        assertEquals("user needs to pay", check.getString("access_state"));
    }
}
