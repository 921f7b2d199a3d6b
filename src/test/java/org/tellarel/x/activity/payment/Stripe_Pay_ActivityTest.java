/*
 * Drives the card payment screen that launch opens for a registered but unpaid device, typing the
 * card fields and pressing pay. The Stripe class answers as arranged: with no arrangement a
 * payment is refused, and setNextAnswerPaid makes the next answer a paid one. After each flow the
 * server's access state shows whether the subscription was recorded, and a paid subscription moves
 * on to the VPN offer unless it was already shown.
 */
package org.tellarel.x.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.activity.media.HomeActivity;
import org.tellarel.x.utils.SharePrefUtil;

public class Stripe_Pay_ActivityTest extends AppTestBase {

    @Before
    public void openCardPaymentForUnpaidDevice() throws Exception {
        registerAndConfirm("me@example.com");
        host.launch();
    }

    private void typeCard(String number, String month, String year, String cvc) {
        host.type("edt_card", number);
        host.type("edt_expiredate_month", month);
        host.type("edt_expiredate_year", year);
        host.type("edt_cvc", cvc);
    }

    private String accessState() throws Exception {
        return new JSONObject(post(API.CHECK_DEVICE_ID, "deviceid", DEVICE)).getString("access_state");
    }

    @Test
    public void cardIsDeclinedAndDeviceStaysUnpaid() throws Exception {
        assertTrue(host.screen().contains("1 Month Box X2 access & support"));
        assertTrue(host.screen().contains("$9.99"));

        // With no paid answer arranged, the card token error is shown, the screen stays put and
        // the device stays unpaid.
        typeCard("4242424242424242", "12", "2040", "123");
        host.click("btn_pay");

        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
        assertTrue(host.screen().contains("There are some error in creating stripe card token."));
        assertEquals("user needs to pay", accessState());
    }

    @Test
    public void paidCardRecordsSubscriptionAndOpensVpnOffer() throws Exception {
        Stripe.setNextAnswerPaid();
        typeCard("4242424242424242", "12", "2040", "123");
        host.click("btn_pay");

        assertEquals(VPNAccessPaymentActivity.class, host.current().getClass());
        assertEquals("launch", host.current().getIntent().getStringExtra("VPN"));
        assertEquals("access", accessState());
    }

    @Test
    public void subscriptionNeedingConfirmationIsRecordedOnceConfirmed() throws Exception {
        // Marking the VPN offer as already shown makes a successful payment go straight to home
        // instead of the VPN screen.
        SharePrefUtil.saveBoolean(host.app, "Has_Showed_VPN_Pay", true);
        server.payments.nextSubscriptionNeedsConfirmation();
        typeCard("4242424242424242", "12", "2040", "123");

        // One paid answer is set before the click and a second before settling, so the
        // confirmation the server asks for also gets a paid answer.
        Stripe.setNextAnswerPaid();
        host.find("btn_pay").performClick();
        Stripe.setNextAnswerPaid();
        host.settle();

        assertEquals(HomeActivity.class, host.current().getClass());
        assertEquals("access", accessState());
    }

    @Test
    public void declinedConfirmationLeavesSubscriptionUnpaid() throws Exception {
        // Only one paid answer is arranged, so the confirmation that follows is declined and the
        // subscription stays unpaid.
        server.payments.nextSubscriptionNeedsConfirmation();
        Stripe.setNextAnswerPaid();
        typeCard("4242424242424242", "12", "2040", "123");
        host.click("btn_pay");

        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
        assertTrue(host.screen().contains("There are some problems in payment."));
        assertEquals("user needs to pay", accessState());
    }

    @Test
    public void fieldsAreCheckedBeforeTheCardIsSent() throws Exception {
        // Each row is number, month, year, CVC and the expected message; each row breaks one field
        // of the valid card, for example the last digit 1 breaks the card number and month 13
        // breaks the expiry.
        String[][] refused = {
                {"", "12", "2040", "123", "There are empty fields. Please enter correctly."},
                {"4242424242424241", "12", "2040", "123", "The card number that you entered is invalid"},
                {"4242424242424242", "13", "2040", "123", "The expiration date that you entered is invalid"},
                {"4242424242424242", "12", "2040", "12", "The CVC code that you entered is invalid"},
        };
        for (String[] card : refused) {
            typeCard(card[0], card[1], card[2], card[3]);
            host.click("btn_pay");
            assertTrue(card[4], host.screen().contains(card[4]));
            // OK closes each dialog so the next row's fields can be typed.
            host.click("btn_ok");
        }
        // The month 13 row also raises a toast, and it is still the latest toast after the CVC
        // row.
        assertEquals("Enter a valid month", ShadowToast.getTextOfLatestToast());

        typeCard("4242424242424242", "12", "2040", "123");
        // With every card field valid, only the email check can refuse me@, and the device is
        // still unpaid afterwards.
        host.type("edt_email", "me@");
        host.click("btn_pay");

        assertTrue(host.screen().contains("The Email address that you entered is invalid"));
        assertEquals("user needs to pay", accessState());
    }
}
