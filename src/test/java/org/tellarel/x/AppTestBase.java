package org.tellarel.x;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.tellarel.x.activity.media.HomeActivity;
import org.tellarel.x.activity.media.LiveTVActivity;
import org.tellarel.x.model.MovieItemModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/** Starts the server stand-in before each test and the host that runs the app against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String DEVICE = "a1b2c3d4e5f60718";

    protected StubServer server;
    protected AppHost host;

    @Before
    public void startServerAndHost() {
        // The port comes from the boxx.port property, default 8089; a non-numeric value throws
        // NumberFormatException. A fresh server per test keeps PINs and paid marks from carrying
        // over.
        server = StubServer.start(Integer.parseInt(System.getProperty("boxx.port", "8089")));
        host = new AppHost(DEVICE);
    }

    @After
    public void stopServer() {
        // The null check keeps this from throwing when the server failed to start.
        if (server != null) {
            server.stop();
        }
    }

    /** Posts a form to the server stand-in, as another client would; returns the reply body. */
    protected String post(String url, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments are taken in pairs, key then value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key. Only values are URL-encoded, so
        // post(url, "a", "x y", "b", "1") sends "a=x+y&b=1".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or more, getInputStream throws, so the reply body is read from the
        // error stream. Error replies therefore come back as text instead of failing the test
        // here.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers this device with the server (e-mail and phone), as the sign-up screen does. */
    protected void register(String email) throws Exception {
        // The MAC "m" matches the one setAppDevice gives the app, so server records and app calls
        // refer to the same device.
        post(API.REGISTER_EMAIL, "deviceid", DEVICE, "macaddress", "m", "email", email);
        post(API.AddPhone, "deviceid", DEVICE, "macaddress", "m", "phone", "5551234");
    }

    /** Registers and confirms this device with the PIN the server mailed. */
    protected void registerAndConfirm(String email) throws Exception {
        register(email);
        // The server only has a PIN after the registration above, so register must run first.
        post(API.VERIFY_PINCODE, "deviceid", DEVICE, "pin", server.pinFor(DEVICE));
    }

    /** Takes this device's free IPTV trial, as the IPTV payment screen does, so that titles play. */
    protected void takeIptvTrial() throws Exception {
        post(API.IPTV_CHARGE, "deviceid", DEVICE, "macaddress", "m", "stripeToken", "FreeTrial");
    }

    /** Registers and confirms this device, and marks it paid for app access. */
    protected void registerConfirmAndMarkPaid() throws Exception {
        registerAndConfirm("me@example.com");
        server.markPaid(DEVICE);
    }

    /** Gives the app this device's id and MAC address, as the start-up screen does. */
    protected void setAppDevice() {
        BoxXApp.getmInstance().setDevice_id(DEVICE);
        BoxXApp.getmInstance().setMacAddress("m");
    }

    // ---- The home screen ----

    /** Starts the home screen as the start-up screen does. */
    protected void startHome() {
        setAppDevice();
        host.start(new Intent(host.app, HomeActivity.class), -1);
    }

    /** A confirmed, paid device on the home screen (which fills the channel groups and the guide database). */
    protected void openHome() throws Exception {
        registerConfirmAndMarkPaid();
        startHome();
    }

    /** A confirmed device that has paid and taken its IPTV trial (so titles play), on the home screen
     *  (whose refresh fills the title index). */
    protected void openHomeWithIptvTrial() throws Exception {
        registerConfirmAndMarkPaid();
        takeIptvTrial();
        startHome();
    }

    // ---- Reading screens ----

    /** The view with this id name inside a parent view. */
    protected <T extends View> T viewIn(View parent, String idName) {
        return parent.findViewById(host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName()));
    }

    protected String textIn(View parent, String idName) {
        TextView text = viewIn(parent, idName);
        return text.getText().toString();
    }

    /** The view of a list's item at this position, scrolled into view. */
    protected View itemInView(RecyclerView list, int position) {
        // findViewByPosition returns null for an item that is not laid out, so scroll and settle
        // only then. A position past the end still yields null.
        if (list.getLayoutManager().findViewByPosition(position) == null) {
            list.scrollToPosition(position);
            host.settle();
        }
        return list.getLayoutManager().findViewByPosition(position);
    }

    // ---- The home rows: 0 search/clock and buttons, 1 menus, 2.. one per category ----

    protected View homeRow(int position) {
        return itemInView(viewIn(host.current().getWindow().getDecorView(), "home_recyclerview"), position);
    }

    protected List<String> homeRowNames() {
        List<String> names = new ArrayList<>();
        RecyclerView rows = viewIn(host.current().getWindow().getDecorView(), "home_recyclerview");
        // Rows 0 and 1 hold the search/clock and the menus, so category names start at row 2.
        for (int i = 2; i < rows.getAdapter().getItemCount(); i++) {
            names.add(textIn(homeRow(i), "txt_content"));
        }
        return names;
    }

    /** The tile at this index in the home row of this name. */
    protected View homeTile(String rowName, int index) {
        RecyclerView rows = viewIn(host.current().getWindow().getDecorView(), "home_recyclerview");
        for (int i = 2; i < rows.getAdapter().getItemCount(); i++) {
            View row = homeRow(i);
            if (textIn(row, "txt_content").equals(rowName)) {
                return itemInView(viewIn(row, "item_content_recyclerView"), index);
            }
        }
        // The message lists the rows that do exist, to show what the screen actually built.
        throw new AssertionError("No row " + rowName + " in " + homeRowNames());
    }

    protected void clickHomeMenu(String name) {
        RecyclerView menus = viewIn(homeRow(1), "home_item_recycler");
        for (int i = 0; i < menus.getAdapter().getItemCount(); i++) {
            View menu = itemInView(menus, i);
            if (textIn(menu, "txt_menu_item_detail").equals(name)) {
                menu.performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("No menu " + name);
    }

    /** The title the current screen was opened with. */
    protected MovieItemModel movieExtra() {
        // Gson returns null when the screen has no "Movie" extra.
        return new Gson().fromJson(host.current().getIntent().getStringExtra("Movie"), MovieItemModel.class);
    }

    // ---- The Live TV guide ----

    /** The guide of the Live TV menu, started as the home screen starts it. */
    protected void openGuide() {
        host.start(new Intent(host.app, LiveTVActivity.class).putExtra("MenuName", "Live TV"), -1);
    }

    /** Clicks the guide's channel group at this position. */
    protected void clickChannelGroup(int position) {
        RecyclerView groups = (RecyclerView) host.find("recycler_live_tv");
        // Unlike itemInView, this does not scroll, so the group must already be laid out or this
        // throws NullPointerException.
        groups.getLayoutManager().findViewByPosition(position).performClick();
        host.settle();
    }

    // ---- Installers and downloads ----

    /** The package installer's intents the app sent out, in order. */
    protected List<Intent> installers() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : host.outside) {
            // Only intents typed as an APK count as installer launches; other outgoing intents are
            // ignored.
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Whether a progress label with this text was shown (the HUD keeps its last label). */
    protected boolean labelShown(String label) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (TextView text : AppHost.views(dialog.getWindow().getDecorView(), TextView.class)) {
                if (text.getText().toString().equals(label)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- The payment screens ----

    /** A confirmed device with app access, its id and e-mail address known to the app, as the payment screens find it. */
    protected void paidDeviceWithEmail() throws Exception {
        registerConfirmAndMarkPaid();
        BoxXApp.getmInstance().setDevice_id(DEVICE);
        BoxXApp.setEmailAddress("me@example.com");
    }

    /** Opens a payment screen as its callers do, with the payment service start-up read for this server: PayPal or card. */
    protected Activity openPaymentScreen(Intent screen, boolean payPal) {
        server.setPayPal(payPal);
        // The screen reads PAYTYPE when it starts, so it is set before host.start. It must agree
        // with the server's PayPal setting just above.
        Constant.PAYTYPE = payPal ? "Paypal" : "Stripe";
        return host.start(screen, -1);
    }

    /** Pays on the card screen with a test card. */
    protected void payByCard() {
        host.type("edt_card", "4242424242424242");
        host.type("edt_expiredate_month", "12");
        host.type("edt_expiredate_year", "2040");
        host.type("edt_cvc", "123");
        host.click("btn_pay");
    }

    /** How many receivers are registered for this local broadcast. */
    @SuppressWarnings("unchecked")
    protected int receivers(String action) throws Exception {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        // LocalBroadcastManager exposes no receiver count, so its mActions map is read by
        // reflection. A missing key means nothing was ever registered for the action, which counts
        // as 0.
        List<?> found = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(host.app))).get(action);
        return found == null ? 0 : found.size();
    }
}
