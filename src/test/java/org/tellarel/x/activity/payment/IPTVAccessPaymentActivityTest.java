/*
 * Drives the IPTV plan screen for a device that has already paid for app access and has an email,
 * choosing plans and paying by card or by PayPal. open sets the PayPal client id, an empty one for
 * the card path, then starts the screen with a Type extra. The Stripe and PayPal classes answer as
 * each test arranges through setNextAnswerPaid and setNextConfirmation. After each flow the shared
 * server's IPTV state for the device is checked: trial while unpaid, empty once paid.
 */
package org.tellarel.x.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.stripe.android.Stripe;

import org.junit.Before;
import org.junit.Test;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;

public class IPTVAccessPaymentActivityTest extends AppTestBase {

    @Before
    public void paidDevice() throws Exception {
        paidDeviceWithEmail();
    }

    /** Opens the plan screen as a content screen does, with what start-up read for this server. */
    private Activity open(String type, boolean payPal) {
        BoxXApp.setClient_ID(payPal ? "boxx-stand-in-paypal-client" : "");
        return openPaymentScreen(new Intent(host.app, IPTVAccessPaymentActivity.class).putExtra("Type", type), payPal);
    }

    @Test
    public void planMustBeChosenAndDeclinedCardLeavesIptvUnpaid() {
        open("trial", false);
        // The trial type shows the fifth option, the free trial; the Client must pay first type
        // hides it.
        assertEquals(View.VISIBLE, host.find("radioButton_option5").getVisibility());
        host.click("btn_next");
        assertTrue(host.screen().contains("Please select one package for app access"));
        host.click("btn_ok");

        host.click("radioButton_option1");
        host.click("btn_next");
        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
        // Option 1 is the one month plan, shown on the card screen at $14.99.
        assertTrue(host.screen().contains("1 Month"));
        assertTrue(host.screen().contains("$14.99"));
        // With no paid answer arranged, the card payment fails: the card screen stays open with
        // exactly one error dialog and the state remains trial.
        payByCard();

        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
        assertTrue(host.screen().contains("There are some problems in payment."));
        assertEquals(host.screen(), 1, host.dialogs().size());
        assertEquals("trial", server.payments.iptvState(DEVICE));
    }

    @Test
    public void paidCardIsRecordedAndClosesThePaymentScreens() {
        Activity plans = open("trial", false);
        host.click("radioButton_option3");
        host.click("btn_next");

        // A paid answer makes payByCard succeed: both payment screens close, nothing is left
        // current and the state clears to empty.
        Stripe.setNextAnswerPaid();
        payByCard();

        assertTrue(plans.isFinishing());
        assertNull(host.current());
        assertEquals("", server.payments.iptvState(DEVICE));
    }

    @Test
    public void cancelledPayPalPaymentLeavesPlanScreenUsable() {
        open("Client must pay first", true);
        assertEquals(View.GONE, host.find("radioButton_option5").getVisibility());

        // With no confirmation arranged, the PayPal payment counts as cancelled: the plan screen
        // comes back with no dialog and the state is not cleared.
        host.click("radioButton_option2");
        host.click("btn_next");

        assertEquals(IPTVAccessPaymentActivity.class, host.current().getClass());
        assertTrue(host.screen(), host.dialogs().isEmpty());
        assertNotEquals("", server.payments.iptvState(DEVICE));
    }

    @Test
    public void confirmedPayPalPaymentIsRecorded() {
        Activity plans = open("Client must pay first", true);
        host.click("radioButton_option4");

        // The confirmation is set before next, so it is what PayPal hands back; the payment is
        // recorded and the plan screen finishes.
        PaymentActivity.setNextConfirmation(new PaymentConfirmation("PAY-1"));
        host.click("btn_next");

        assertTrue(plans.isFinishing());
        assertEquals("", server.payments.iptvState(DEVICE));
    }

    @Test
    public void freeTrialIsGrantedOncePerDevice() {
        Activity plans = open("trial", false);
        host.click("radioButton_option5");
        host.click("btn_next");
        assertTrue(plans.isFinishing());
        assertEquals("", server.payments.iptvState(DEVICE));

        // A second free trial on the same device is refused with a message, and the plan screen
        // stays open.
        open("trial", false);
        host.click("radioButton_option5");
        host.click("btn_next");

        assertEquals(IPTVAccessPaymentActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("The free trial has already been used on this device"));
    }
}
