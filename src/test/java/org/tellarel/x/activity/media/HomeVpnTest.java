/*
 * Robolectric tests for the VPN part of the home settings panel. They cover loading the server
 * list from the stub server into the spinner and preferences, connecting and disconnecting through
 * the OpenVPN profile and status classes, and the progress bar each connection state shows. They
 * also cover cancelling the plan and paying for it by card. openSettings prepares a confirmed,
 * paid device before launch, and relaunch starts a fresh activity to check what is restored from
 * saved and live state.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.utils.SharePrefUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import stubs.server.StubServer;

@Config(qualifiers = "w960dp-h1600dp")
public class HomeVpnTest extends AppTestBase {

    /**
     * Expected spinner entries in order; index 0 is a placeholder, so Canada is position 2 and the
     * saved profile at index 4 is United Kingdom, matching this list.
     */
    private static final List<String> SERVERS = Arrays.asList("Select Server", "United State", "Canada", "Germany",
            "United Kingdom", "Singapore", "Holland", "India");

    /**
     * Per-test folder, deleted afterwards, that holds a trimmed copy of the stub server's data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A confirmed device that has paid for the app (and, if asked, the VPN), launched to the settings panel. */
    private void openSettings(boolean vpn) throws Exception {
        // The server state is set before launch because the app reads payment and VPN status at
        // startup.
        registerAndConfirm("me@example.com");
        server.markPaid(DEVICE);
        if (vpn) {
            server.grantVpn(DEVICE);
        }
        host.launch();
        showSettings();
    }

    /** Leaves the home screen and launches the app again, back to the settings panel. */
    private void relaunch() {
        // The old activity is finished and settled first, so the new one must rebuild the panel
        // from preferences and live VPN status rather than reuse views.
        host.current().finish();
        host.settle();
        host.launch();
        showSettings();
    }

    private void showSettings() {
        RecyclerView rows = (RecyclerView) host.find("home_recyclerview");
        // Row 0 must already be laid out; findViewByPosition returns null for a row that is not.
        rows.getLayoutManager().findViewByPosition(0).findViewById(id("imgBtn_setting")).performClick();
        host.settle();
    }

    private int id(String name) {
        // Resolves a view id by name at runtime; an unknown name gives 0.
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    private Spinner spinner() {
        return (Spinner) host.find("spinner_vpn");
    }

    private List<String> servers() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++) {
            // Reads the adapter's items through the spinner; the cast assumes every item is a
            // String.
            names.add((String) spinner().getItemAtPosition(i));
        }
        return names;
    }

    private CompoundButton vpnSwitch() {
        return (CompoundButton) host.find("switch_vpn_state");
    }

    private int progress() {
        return ((ProgressBar) host.find("progress_vpn_state")).getProgress();
    }

    private String checkDevice(String key) throws Exception {
        // Asks the stub server's device check endpoint for this device's record and returns one
        // field of it.
        return new JSONObject(post(API.CHECK_DEVICE_ID, "deviceid", DEVICE)).getString(key);
    }

    // ---- Load the servers ----

    @Test
    public void vpnServersAreImportedSavedAndRestoredOnTheNextStart() throws Exception {
        openSettings(true);

        assertEquals(SERVERS, servers());
        String saved = SharePrefUtil.getString(host.app, "VPNProfiles", "");
        List<VpnProfile> profiles = new Gson().fromJson(saved, new TypeToken<List<VpnProfile>>() { }.getType());
        VpnProfile uk = profiles.get(4);
        assertEquals("United Kingdom", uk.mName);
        assertEquals("uk.vpn.example", uk.mServerName);
        // The certificate text is inlined into the filename field behind a name and inline marker,
        // the form the VPN library reads as embedded content.
        assertTrue(uk.mCaFilename.startsWith("[[NAME]]United Kingdom_ca_crt[[INLINE]]"));
        assertTrue(uk.mCaFilename.contains("-----BEGIN CERTIFICATE-----"));
        assertTrue(uk.mTLSAuthFilename.contains("-----BEGIN OpenVPN Static key V1-----"));
        assertEquals(new Gson().toJson(SERVERS), SharePrefUtil.getString(host.app, "VPNCountries", ""));

        // After restart the list is restored, and the saved profiles JSON must be unchanged byte
        // for byte.
        relaunch();

        assertEquals(SERVERS, servers());
        assertEquals(saved, SharePrefUtil.getString(host.app, "VPNProfiles", ""));
    }

    @Test
    public void serverTheCertificateServiceLacksLeavesTheListEmptyAndUnsaved() throws Exception {
        // Copies the stub data without india.ovpn, then restarts the server on that copy; the
        // property is cleared in finally so later tests get the default data.
        Path data = Paths.get(System.getProperty("boxx.data", "stubs/server/data"));
        Path copy = folder.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(data)) {
            // Files.walk lists a directory before its contents, so directories are created by the
            // copy before the files inside them.
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.equals(data) && !f.getFileName().toString().equals("india.ovpn")) {
                    Files.copy(f, copy.resolve(data.relativize(f).toString()));
                }
            }
        }
        server.stop();
        System.setProperty("boxx.data", copy.toString());
        try {
            server = StubServer.start(Integer.parseInt(System.getProperty("boxx.port", "8089")));
        } finally {
            System.clearProperty("boxx.data");
        }
        // The VPN is not granted at launch, so the servers load only through the payment broadcast
        // below.
        openSettings(false);

        // The VPN is paid from the settings panel; the payment screen hands over the login.
        String[] login = server.grantVpn(DEVICE);
        BoxXApp.setVPN_UserName(login[0]);
        BoxXApp.setVPN_Password(login[1]);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("Vpn_Paid_success").putExtra("VPN_State", "Settings"));
        host.settle();

        // With one server's certificate missing, the whole list stays empty and nothing is saved,
        // not just the India entry.
        assertFalse(host.screen().contains("Loading VPN data"));
        assertEquals(0, spinner().getCount());
        assertEquals("", SharePrefUtil.getString(host.app, "VPNCountries", ""));
        vpnSwitch().performClick();
        assertEquals("Please select a server.", ShadowToast.getTextOfLatestToast());
    }

    // ---- Connect and disconnect ----

    @Test
    public void chosenServerConnectsShowsItsStateAfterReopeningAndDisconnects() throws Exception {
        openSettings(true);
        vpnSwitch().performClick();
        host.settle();
        assertEquals("Please select a server.", ShadowToast.getTextOfLatestToast());
        assertFalse(VpnStatus.isVPNActive());
        vpnSwitch().performClick();
        host.settle();

        // Position 2 selects Canada; the selection stores that profile's UUID under the UUID
        // preference, which the connection must then use.
        spinner().setSelection(2);
        host.settle();
        String uuid = SharePrefUtil.getString(host.app, "UUID", "");
        assertEquals("Canada", ProfileManager.get(host.app, uuid).mName);
        vpnSwitch().performClick();
        host.settle();

        assertTrue(VpnStatus.isVPNActive());
        assertEquals(uuid, ProfileManager.getLastConnectedProfile(host.app).getUUID().toString());
        // Progress 7 is the connected value, the same value eachVpnStateShowsItsProgress expects
        // for CONNECTED.
        assertEquals(7, progress());
        assertEquals("ON", vpnSwitch().getText().toString());
        assertFalse(spinner().isEnabled());

        // After relaunch the panel reads the live connection, so it still shows ON, keeps Canada
        // selected and keeps the spinner locked.
        relaunch();
        assertEquals(7, progress());
        assertEquals("ON", vpnSwitch().getText().toString());
        assertEquals("Canada", spinner().getSelectedItem());
        assertFalse(spinner().isEnabled());

        vpnSwitch().performClick();
        host.settle();

        assertFalse(VpnStatus.isVPNActive());
        assertEquals(0, progress());
        assertEquals("OFF", vpnSwitch().getText().toString());
        assertTrue(spinner().isEnabled());
    }

    @Test
    public void eachVpnStateShowsItsProgress() throws Exception {
        openSettings(true);
        String[] states = {"CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED",
                "RECONNECTING", "EXITING", "RESOLVE", "TCP_CONNECT", "CONNECTRETRY", "NOPROCESS",
                "USER_VPN_PERMISSION_CANCELLED", "VPN_GENERATE_CONFIG"};
        // Expected progress per state, index for index; only CONNECTED reaches 7 and shows ON. For
        // example, RECONNECTING gives 1 and EXITING gives 5.
        int[] expected = {1, 2, 3, 4, 5, 6, 7, 1, 5, 3, 1, 0, 0, 0, 0};
        for (int i = 0; i < states.length; i++) {
            // No settle follows, so the panel must update synchronously when the status is pushed.
            VpnStatus.updateStateString(states[i], "", 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            assertEquals(states[i], expected[i], progress());
            assertEquals(states[i], expected[i] == 7 ? "ON" : "OFF", vpnSwitch().getText().toString());
        }

        // The spinner is disabled by hand to prove a cancelled permission at the not-connected
        // level enables it again.
        spinner().setEnabled(false);
        VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        assertTrue(spinner().isEnabled());
    }

    // ---- Cancel the VPN plan ----

    @Test
    public void cancellingTheVpnPlanEndsItAndHidesTheCancelControls() throws Exception {
        openSettings(true);
        assertEquals(View.VISIBLE, host.find("btn_cancel_vpn").getVisibility());

        host.click("btn_cancel_vpn");

        assertTrue(host.screen().contains("VPN canceled."));
        assertEquals(View.GONE, host.find("btn_cancel_vpn").getVisibility());
        assertEquals(View.GONE, host.find("img_cancel").getVisibility());
        assertEquals("", BoxXApp.getVPN_UserName());
        // Cancelling clears the login both in the app and in the server's device record.
        assertEquals("", checkDevice("vpn_username"));
    }

    @Test
    public void cancellingAPlanAlreadyEndedShowsTheServersError() throws Exception {
        // In PayPal mode the plan is cancelled straight through the API first, so the app's own
        // cancel gets the server's error and keeps its cancel button.
        server.setPayPal(true);
        openSettings(true);
        post(API.PAYPAL_VPN_SUB_CANCEL, "api_token", "YOUR_API_TOKEN", "deviceid", DEVICE);

        host.click("btn_cancel_vpn");

        assertTrue(host.screen().contains("Device has no VPN plan"));
        assertEquals(View.VISIBLE, host.find("btn_cancel_vpn").getVisibility());
    }

    // ---- After a VPN payment ----

    @Test
    public void vpnPaidFromTheSettingsPanelLoadsTheServers() throws Exception {
        openSettings(false);
        assertEquals(0, spinner().getCount());
        assertEquals(View.GONE, host.find("btn_cancel_vpn").getVisibility());

        // Walks the payment flow: open the VPN option, pick a plan, go next, enter card details;
        // the next Stripe charge is set to succeed.
        host.click("view_settings_vpn");
        host.click("radioButton");
        host.click("btn_next");
        host.type("edt_card", "4242424242424242");
        host.type("edt_expiredate_month", "12");
        host.type("edt_expiredate_year", "2040");
        host.type("edt_cvc", "123");
        Stripe.setNextAnswerPaid();
        host.click("btn_pay");

        // A successful payment returns to the home screen with the servers loaded and the app's
        // VPN username equal to the server's.
        assertEquals(HomeActivity.class, host.current().getClass());
        assertEquals(SERVERS, servers());
        assertFalse(host.screen().contains("Loading VPN data"));
        assertEquals(View.VISIBLE, host.find("btn_cancel_vpn").getVisibility());
        assertEquals(checkDevice("vpn_username"), BoxXApp.getVPN_UserName());
    }
}
