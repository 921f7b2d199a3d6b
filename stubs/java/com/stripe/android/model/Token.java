/*
 * Stand-in for the Stripe Android SDK (com.stripe.android.model): a card token. Only handed
 * out when a test has set the next answer paid (Stripe.setNextAnswerPaid).
 */
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
