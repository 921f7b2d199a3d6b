package org.tellarel.x;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubs.server.StubServer;

/** Starts the server stand-in before each test and the host that runs the app against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String DEVICE = "a1b2c3d4e5f60718";

    protected StubServer server;
    protected AppHost host;

    @Before
    public void startServerAndHost() {
        server = StubServer.start(Integer.parseInt(System.getProperty("boxx.port", "8089")));
        host = new AppHost(DEVICE);
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        // The app's screens never unregister their local receivers, and the broadcast manager is
        // app-wide: drop it, so no screen of this test hears the next test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Posts a form to the server stand-in, as another client would; returns the reply body. */
    protected String post(String url, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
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
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers this device with the server (e-mail and phone), as the sign-up screen does. */
    protected void register(String email) throws Exception {
        post(API.REGISTER_EMAIL, "deviceid", DEVICE, "macaddress", "m", "email", email);
        post(API.AddPhone, "deviceid", DEVICE, "macaddress", "m", "phone", "5551234");
    }

    /** Registers and confirms this device with the PIN the server mailed. */
    protected void registerAndConfirm(String email) throws Exception {
        register(email);
        post(API.VERIFY_PINCODE, "deviceid", DEVICE, "pin", server.pinFor(DEVICE));
    }
}
