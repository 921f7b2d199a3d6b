/*
 * Stand-in for the Stripe Android SDK (com.stripe.android): the screen Stripe.confirmPayment
 * starts for result. It confirms nothing and finishes at once, so the calling activity's
 * onActivityResult runs and hands the result to Stripe.onPaymentResult, which gives the
 * outcome.
 */
package com.stripe.android;

import android.app.Activity;
import android.os.Bundle;

public class PaymentConfirmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
