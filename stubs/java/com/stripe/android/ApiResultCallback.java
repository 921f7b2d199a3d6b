/*
 * Stand-in for the Stripe Android SDK (com.stripe.android): the callback every Stripe call
 * answers through.
 */
package com.stripe.android;

public interface ApiResultCallback<T> {

    void onSuccess(T result);

    void onError(Exception e);
}
