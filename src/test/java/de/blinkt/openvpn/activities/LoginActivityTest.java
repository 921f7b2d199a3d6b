package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.tellarel.x.AppHost;
import org.tellarel.x.AppTestBase;

import de.blinkt.openvpn.utils.Utils;

public class LoginActivityTest extends AppTestBase {

    /** Opens the module's entry from the launcher list, as a launcher would. */
    private void openLogin() {
        host.launch(LoginActivity.class.getName());
        assertEquals(LoginActivity.class, host.current().getClass());
    }

    private SharedPreferences user() {
        return host.app.getSharedPreferences(LoginActivity.PREF, 0);
    }

    private void logIn(String username, String password) {
        host.type("edittext_username", username);
        host.type("edittext_password", password);
        host.click("btn_login");
    }

    private void answerYes() {
        AlertDialog dialog = (AlertDialog) host.dialogs().get(host.dialogs().size() - 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void paidLoginOpensTheServerDashboardAndIsRemembered() throws Exception {
        registerAndConfirm("me@example.com");
        String[] login = server.grantVpn(DEVICE);
        openLogin();

        host.click("checkbox_stay");
        logIn(login[0], login[1]);

        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals(login[0], user().getString("Username", ""));
        assertTrue(user().getBoolean("IsStayLogin", false));
        openLogin();
        assertTrue(host.screen().contains(login[0]));
    }

    @Test
    public void loginWithoutStayingKeepsNoPassword() throws Exception {
        registerAndConfirm("me@example.com");
        String[] login = server.grantVpn(DEVICE);
        openLogin();

        logIn(login[0], login[1]);

        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("", user().getString("Password", "x"));
    }

    @Test
    public void emptyUsernameOrPasswordEachGiveTheirToast() {
        openLogin();

        host.click("btn_login");
        assertEquals("Please enter username.", ShadowToast.getTextOfLatestToast());

        host.type("edittext_username", "someone");
        host.click("btn_login");
        assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongLoginIsRefused() throws Exception {
        registerAndConfirm("me@example.com");
        String[] login = server.grantVpn(DEVICE);
        openLogin();

        logIn(login[0], login[1] + "x");

        assertEquals(LoginActivity.class, host.current().getClass());
        assertEquals("Username and Password are incorrect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidDeviceHasNoLogin() throws Exception {
        registerAndConfirm("me@example.com");
        openLogin();

        logIn("vpn000000", "guess");

        assertEquals("Username and Password are incorrect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelSubscriptionEndsThePlanAndForgetsTheLogin() throws Exception {
        registerAndConfirm("me@example.com");
        String[] login = server.grantVpn(DEVICE);
        openLogin();
        LoginActivity screen = (LoginActivity) host.current();

        host.click("btn_cancel");
        assertTrue(host.screen().contains("Would you like to cancel your subscription for Example VPN?"));
        answerYes();

        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("", user().getString("Username", "x"));
        assertTrue(post(Utils.DEVICEID_FOLDER_URL + "checkVPN.php", "Username", login[0], "Password", login[1],
                "Client", Utils.CLIENT).contains("\"failed\""));
    }

    @Test
    public void cancelWithoutSubscriptionSaysSo() throws Exception {
        registerAndConfirm("me@example.com");
        user().edit().putString("Username", "vpn123456").apply();
        openLogin();

        host.click("btn_cancel");
        answerYes();

        assertEquals("You don't have subscription for VPN", ShadowToast.getTextOfLatestToast());
        assertEquals("vpn123456", user().getString("Username", ""));
    }

    @Test
    public void cancelWithoutNetworkKeepsTheLogin() throws Exception {
        user().edit().putString("Username", "vpn123456").apply();
        openLogin();
        server.stop();
        server = null;

        host.click("btn_cancel");
        answerYes();

        assertEquals("Sorry, please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.current().isFinishing());
        assertEquals("vpn123456", user().getString("Username", ""));
    }

    @Test
    public void recoveryMailsTheLoginDetails() throws Exception {
        registerAndConfirm("me@example.com");
        String[] login = server.grantVpn(DEVICE);
        openLogin();

        host.click("btn_recovery");
        host.type("trial_email_edittext", "me@example.com");
        host.click("trial_request_button");

        assertTrue(host.screen().contains("Your login information has been sent to me@example.com"));
        assertTrue(server.lastMail("me@example.com").contains(login[0]));
        assertTrue(server.lastMail("me@example.com").contains(login[1]));
        assertEquals("me@example.com", user().getString("Email", ""));
    }

    @Test
    public void recoveryClosedWhileSendingShowsNothing() throws Exception {
        registerAndConfirm("me@example.com");
        server.grantVpn(DEVICE);
        openLogin();
        host.click("btn_recovery");
        host.type("trial_email_edittext", "me@example.com");

        host.find("trial_request_button").performClick();
        FragmentManager fragments = host.current().getFragmentManager();
        ((DialogFragment) fragments.findFragmentByTag("dialog2")).dismiss();
        fragments.executePendingTransactions();
        host.settle();

        assertFalse(host.screen().contains("Your login information has been sent"));
    }

    @Test
    public void recoveryChecksTheAddressAndTheUser() throws Exception {
        registerAndConfirm("me@example.com");
        server.grantVpn(DEVICE);
        openLogin();
        host.click("btn_recovery");

        host.type("trial_email_edittext", "not-an-email");
        host.click("trial_request_button");
        assertEquals("Please enter your valid email", ShadowToast.getTextOfLatestToast());

        host.type("trial_email_edittext", "nobody@example.com");
        host.click("trial_request_button");
        assertTrue(host.screen().contains("User does not exist."));
        assertNull(server.lastMail("nobody@example.com"));
    }

    @Test
    public void policyAndTermsOpenTheirPages() {
        openLogin();

        host.click("btn_policy");
        Intent page = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.vendor.example/privacy-policy/", page.getDataString());

        // A TV without a browser: the page opens in the module's own web view.
        shadowOf(host.app).checkActivities(true);
        host.click("btn_terms");
        assertEquals(WebActivity.class, host.current().getClass());
        assertEquals("https://www.vendor.example/terms-conditions-use/",
                shadowOf(AppHost.views(host.current().getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
    }
}
