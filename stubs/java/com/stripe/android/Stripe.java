/*
 * Stand-in for the Stripe Android SDK (com.stripe.android): the Stripe client. No card can be
 * charged here, so every call answers declined through onError on the main thread. Only a
 * test's own call to setNextAnswerPaid makes the next answer paid (a Token for
 * createCardToken, a PaymentIntentResult for onPaymentResult).
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    static final int PAYMENT_REQUEST_CODE = 50000;

    private static boolean nextAnswerPaid;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Stripe(Context context, String publishableKey) {
    }

    /** For tests only: the next createCardToken or onPaymentResult answers paid, once. */
    public static synchronized void setNextAnswerPaid() {
        nextAnswerPaid = true;
    }

    private static synchronized boolean takeNextAnswerPaid() {
        boolean paid = nextAnswerPaid;
        nextAnswerPaid = false;
        return paid;
    }

    public void createCardToken(Card card, final ApiResultCallback<Token> callback) {
        final boolean paid = takeNextAnswerPaid() && card.validateCard();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
                } else {
                    callback.onError(new Exception("Your card was declined."));
                }
            }
        });
    }

    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams confirmPaymentIntentParams) {
        activity.startActivityForResult(new Intent(activity, PaymentConfirmActivity.class), PAYMENT_REQUEST_CODE);
    }

    public boolean onPaymentResult(int requestCode, Intent data, final ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE) {
            return false;
        }
        final boolean paid = takeNextAnswerPaid();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    callback.onSuccess(new PaymentIntentResult());
                } else {
                    callback.onError(new Exception("Your card was declined."));
                }
            }
        });
        return true;
    }
}
