/*
 * Tests the screen that waits for email confirmation. Setup stores DEVICE as the app's device id
 * and opens ResendEmailActivity with an Email extra. Each test then moves time forward to reach
 * the once-a-minute recheck. The outcome depends on whether the stub server knows the device and
 * has confirmed it.
 */
package org.tellarel.x.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.activity.payment.Stripe_Pay_Activity;

public class ResendEmailActivityTest extends AppTestBase {

    @Before
    public void openWaitingScreen() {
        BoxXApp.getmInstance().setDevice_id(DEVICE);
        host.start(new Intent(host.app, ResendEmailActivity.class).putExtra("Email", "me@example.com"), -1);
    }

    @Test
    public void showsAddressAndRechecksAfterAMinute() throws Exception {
        assertTrue(host.screen().contains("Sent to me@example.com"));
        registerAndConfirm("later@example.com");

        // At 59 seconds the recheck has not run, so the address held by BoxXApp still differs; one
        // more second triggers it.
        host.waitFor(59);
        assertNotEquals("later@example.com", BoxXApp.getEmailAddress());
        host.waitFor(1);

        assertEquals("later@example.com", BoxXApp.getEmailAddress());
        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
    }

    @Test
    public void keepsCheckingUntilTheDeviceIsConfirmed() throws Exception {
        register("me@example.com");
        host.waitFor(60);
        assertEquals(ResendEmailActivity.class, host.current().getClass());

        // The device is confirmed straight through the API between two rechecks, so only the
        // second recheck may move on to payment.
        post(API.VERIFY_PINCODE, "deviceid", DEVICE, "pin", server.pinFor(DEVICE));
        host.waitFor(60);

        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
    }

    @Test
    public void unknownDeviceAtRecheckGoesToSignUp() {
        // Nothing is registered for DEVICE in this test, so the recheck finds an unknown device.
        host.waitFor(60);

        assertEquals(SignUpActivity.class, host.current().getClass());
    }

    @Test
    public void resendOpensSignUp() {
        host.click("btn_resend");

        assertEquals(SignUpActivity.class, host.current().getClass());
    }
}
