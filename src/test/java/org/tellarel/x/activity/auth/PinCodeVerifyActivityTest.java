/*
 * Tests the four-box PIN screen that a fresh launch reaches after an email and phone number are
 * submitted. Each test then types into the boxes and checks where the app goes next. The stub
 * server's pinFor(DEVICE) supplies the right PIN, so a test can enter it or a value that differs
 * from it.
 */
package org.tellarel.x.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.activity.payment.Stripe_Pay_Activity;

public class PinCodeVerifyActivityTest extends AppTestBase {

    @Before
    public void signUp() {
        host.launch();
        host.type("edt_email", "me@example.com");
        host.type("edt_phoneNumber", "5551234");
        host.click("btn_submit");
    }

    /**
     * Puts one character of pin into each of the boxes edt_snapp_code1 to edt_snapp_code4, so pin
     * must have at least four characters.
     */
    private void typePin(String pin) {
        for (int i = 0; i < 4; i++) {
            host.type("edt_snapp_code" + (i + 1), pin.substring(i, i + 1));
        }
    }

    @Test
    public void rightPinConfirmsDeviceAndStartUpRoutesOnToPayment() {
        host.type("edt_snapp_code1", "1");
        // A single digit in the first box is expected to move focus on to the second box.
        assertTrue(host.find("edt_snapp_code2").isFocused());

        typePin(server.pinFor(DEVICE));
        host.click("btn_next");

        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());
    }

    @Test
    public void emptyBoxAndWrongPinAreRefused() {
        host.type("edt_snapp_code1", "1");
        host.click("btn_next");
        assertTrue(host.screen().contains("Please enter the correct snapp code."));
        host.click("btn_ok");

        String pin = server.pinFor(DEVICE);
        // Adds one to the real PIN, wraps at 10000 and pads back to four digits, so the entry
        // always differs from it; for example 9999 becomes 0000 and 0042 becomes 0043.
        typePin(String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
        host.click("btn_next");

        assertEquals(PinCodeVerifyActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("Sorry, that didn't seem to match"));
        assertTrue(host.screen().contains("Double check your Pin Code for me@example.com"));
    }

    @Test
    public void reenterEmailRemovesDeviceAndOpensSignUp() {
        host.click("btn_reenter");

        assertEquals(SignUpActivity.class, host.current().getClass());
        // Going back to sign-up must also remove the device's PIN on the server.
        assertNull(server.pinFor(DEVICE));
    }
}
