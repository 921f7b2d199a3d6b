/*
 * Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments): the PayPal payment
 * screen. No payment can be made here, so it finishes at once with RESULT_CANCELED. Only a
 * test's own call to setNextConfirmation makes the next start finish with RESULT_OK and that
 * confirmation under EXTRA_RESULT_CONFIRMATION.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT =
            "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";
    public static final String EXTRA_RESULT_CONFIRMATION =
            "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION";

    private static PaymentConfirmation nextConfirmation;

    /** For tests only: the next start of this screen answers paid with this confirmation, once. */
    public static synchronized void setNextConfirmation(PaymentConfirmation confirmation) {
        nextConfirmation = confirmation;
    }

    private static synchronized PaymentConfirmation takeNextConfirmation() {
        PaymentConfirmation confirmation = nextConfirmation;
        nextConfirmation = null;
        return confirmation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PaymentConfirmation confirmation = takeNextConfirmation();
        if (confirmation != null && getIntent().hasExtra(EXTRA_PAYMENT)) {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CONFIRMATION, confirmation);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
