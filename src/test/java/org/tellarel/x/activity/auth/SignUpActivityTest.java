/*
 * Tests the sign-up screen that a fresh launch reaches: its intro video, its input checks, the
 * server's reply to a submit, and its help button. The stub server keeps a PIN per device and the
 * last mail per address. A successful submit is therefore checked through the mail text and
 * pinFor(DEVICE).
 */
package org.tellarel.x.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.activity.media.WebSiteActivity;

public class SignUpActivityTest extends AppTestBase {

    @Test
    public void signUpRegistersEmailAndPhoneThenOpensPinScreen() {
        host.launch();
        // The VideoView shadow reports the path the screen set, which must be
        // API.autoPlayVideoLink.
        assertEquals(API.autoPlayVideoLink, shadowOf((android.widget.VideoView) host.find("videoView")).getVideoPath());

        host.type("edt_email", "me@example.com");
        host.type("edt_phoneNumber", "5551234");
        host.click("btn_submit");

        assertEquals(PinCodeVerifyActivity.class, host.current().getClass());
        assertEquals("your PIN is " + server.pinFor(DEVICE), server.lastMail("me@example.com"));
        assertTrue(host.screen().contains("Enter your 4 digit pin from me@example.com"));
    }

    @Test
    public void inputChecksEachGiveTheirOwnAlert() {
        host.launch();

        // The checks are tried in order: empty email, empty phone, malformed email. Each alert is
        // closed with btn_ok before the next case, and field values carry over from one case to
        // the next.
        host.type("edt_phoneNumber", "5551234");
        host.click("btn_submit");
        assertTrue(host.screen().contains("Please enter the email."));
        host.click("btn_ok");

        host.type("edt_email", "me@example.com");
        host.type("edt_phoneNumber", "");
        host.click("btn_submit");
        assertTrue(host.screen().contains("Please enter the phone number."));
        host.click("btn_ok");

        host.type("edt_email", "not-an-email");
        host.type("edt_phoneNumber", "5551234");
        host.click("btn_submit");
        assertTrue(host.screen().contains("Please enter the correct email."));
        // None of the refused submits registers the device, so the server holds no PIN for it.
        assertNull(server.pinFor(DEVICE));
    }

    @Test
    public void serverErrorIsShownAsGiven() throws Exception {
        host.launch();
        // Registering another address for the same DEVICE first makes the server refuse this
        // submit; its error text must appear unchanged.
        registerAndConfirm("first@example.com");

        host.type("edt_email", "me@example.com");
        host.type("edt_phoneNumber", "5551234");
        host.click("btn_submit");

        assertEquals(SignUpActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("Device is already registered"));
    }

    @Test
    public void helpOpensTheIntroPage() {
        host.launch();

        host.click("img_help");

        assertEquals(WebSiteActivity.class, host.current().getClass());
        // The WebView shadow reports the last URL loaded, which must be API.IntroLink.
        assertEquals(API.IntroLink, shadowOf((WebView) host.find("webView")).getLastLoadedUrl());
    }
}
