/*
 * Stand-in for the Stripe Android SDK (com.stripe.android): the outcome of a confirmed
 * PaymentIntent. Only handed out when a test has set the next answer paid
 * (Stripe.setNextAnswerPaid).
 */
package com.stripe.android;

public class PaymentIntentResult {

    PaymentIntentResult() {
    }
}
