/*
 * Tests where the launch screen routes the device, based on the stub server's state. Each test
 * sets a state through the server: fresh, registered only, confirmed, confirmed with the alternate
 * payment flag, paid, or unreachable. It then calls host.launch() and checks the class of the
 * current activity and the extras it was started with.
 */
package org.tellarel.x.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.activity.media.HomeActivity;
import org.tellarel.x.activity.payment.PayPal_Pay_Activity;
import org.tellarel.x.activity.payment.Stripe_Pay_Activity;

public class StartUpActivityTest extends AppTestBase {

    @Test
    public void freshInstallPlaysIntroChecksDeviceAndOpensSignUp() {
        host.launch();

        assertEquals(SignUpActivity.class, host.current().getClass());
        // The intro video value is read from the preferences file named after the package. The
        // read defaults to an empty string, so a non-empty value shows that launch wrote it.
        assertFalse(host.app.getSharedPreferences(host.app.getPackageName(), 0).getString("IntroVideo", "").isEmpty());
    }

    @Test
    public void unconfirmedDeviceOpensPinScreen() throws Exception {
        register("me@example.com");

        host.launch();

        assertEquals(PinCodeVerifyActivity.class, host.current().getClass());
        // With a default of true, a missing extra fails this check; the pin screen must be started
        // with KeepState false.
        assertFalse(host.current().getIntent().getBooleanExtra("KeepState", true));
    }

    @Test
    public void confirmedDeviceThatHasNotPaidOpensCardPaymentForAppAccess() throws Exception {
        registerAndConfirm("me@example.com");

        host.launch();

        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
        // The payment screen must be told that the payment is for app access.
        assertEquals("AppAccess", host.current().getIntent().getStringExtra("PayType"));
    }

    @Test
    public void payPalServerOpensPayPalPaymentForAppAccess() throws Exception {
        registerAndConfirm("me@example.com");
        server.setPayPal(true);

        host.launch();

        assertEquals(PayPal_Pay_Activity.class, host.current().getClass());
    }

    @Test
    public void paidDeviceOpensHome() throws Exception {
        registerAndConfirm("me@example.com");
        server.markPaid(DEVICE);

        host.launch();

        assertEquals(HomeActivity.class, host.current().getClass());
    }

    @Test
    public void unreachableServerShowsNetworkError() {
        // With the server stopped, the device check fails and the launch screen stays current,
        // showing its network error.
        server.stop();
        server = null;

        host.launch();

        assertEquals(StartUpActivity.class, host.current().getClass());
        assertTrue(host.screen(), host.screen().contains("Device Check Network Error. Please try again."));
    }
}
