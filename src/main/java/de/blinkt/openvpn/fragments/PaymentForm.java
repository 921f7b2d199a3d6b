/*
 * Declares accessors for card number, CVC, expiry month and year, and a settable email address.
 */
package de.blinkt.openvpn.fragments;

public interface PaymentForm {
    String getCardNumber();
    String getCvc();
    Integer getExpMonth();
    Integer getExpYear();
	String getEmailAddress();
	void setEmailAddress(String email);

}
