package org.tellarel.x;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

import stubs.server.StubServer;

/**
 * The start: runs the app as Android would, under Robolectric, against the server stand-in on
 * this machine. It prints each screen it reaches, then reads the user's part from standard input,
 * one command a line: click ID, type ID TEXT, back, wait SECONDS, screen, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer server = StubServer.start(Integer.parseInt(System.getProperty("boxx.port", "8089")));
        try {
            boolean ok = new JUnitCore().run(Request.method(StartApp.class, "run")).wasSuccessful();
            System.exit(ok ? 0 : 1);
        } finally {
            server.stop();
        }
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        host.echo = true;
        // The launcher entry to start: the app's own, or the one the setting "boxx.entry" names.
        host.launch(System.getProperty("boxx.entry", "org.tellarel.x."));
        host.show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit") && host.current() != null) {
            String[] word = line.trim().split(" ", 3);
            try {
                switch (word[0]) {
                    case "click": host.click(word[1]); break;
                    case "type": host.type(word[1], word.length > 2 ? word[2] : ""); break;
                    case "back": host.back(); break;
                    case "wait": host.waitFor(Long.parseLong(word[1])); break;
                    case "screen": System.out.print(host.screen()); break;
                    default: System.out.println("[host] " + line + "? commands: click ID, type ID TEXT, back, wait SECONDS, screen, quit");
                }
            } catch (RuntimeException e) {
                System.out.println("[host] " + e);
            }
            if (host.current() != null) {
                host.show();
            }
        }
    }
}
