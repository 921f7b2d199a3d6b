package org.tellarel.x;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

import stubs.server.StubServer;

/**
 * The start: runs the app as Android would, under Robolectric, on the TV box it is made for (a TV-sized
 * landscape screen, the UI mode service reporting television), against the server stand-in on this
 * machine. It prints each screen it reaches, then reads the user's part from standard input, one
 * command a line: click ID [N], type ID TEXT, key NAME, pick [ID] N, back, wait SECONDS, screen, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", application = AppHost.TvApp.class)
public class StartApp {

    private static final String COMMANDS =
            "click ID [N], type ID TEXT, key UP|DOWN|LEFT|RIGHT|CENTER|ENTER|BACK, pick [ID] N, back, wait SECONDS, screen, quit";

    public static void main(String[] args) throws Exception {
        // Set before JUnit starts the Robolectric runner, because the runner reads this property
        // when it prepares the Android jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The stub server's port comes from "boxx.port" and defaults to 8089. A value that is not
        // a number throws here, before any test runs.
        StubServer server = StubServer.start(Integer.parseInt(System.getProperty("boxx.port", "8089")));
        try {
            // The test method goes through JUnit so that the Robolectric runner and the @Config
            // above apply. Calling run() directly would have no Android environment.
            boolean ok = new JUnitCore().run(Request.method(StartApp.class, "run")).wasSuccessful();
            // System.exit does not return, so the finally block runs only when JUnit itself
            // throws.
            System.exit(ok ? 0 : 1);
        } finally {
            server.stop();
        }
    }

    @Test
    public void run() throws Exception {
        // Each start gets a fresh device ID: a UUID with its hyphens removed (32 hex characters),
        // cut to the first 16.
        AppHost host = new AppHost(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        host.echo = true;
        // The launcher entry to start: the app's own, or the one the setting "boxx.entry" names.
        host.launch(System.getProperty("boxx.entry", "org.tellarel.x."));
        host.show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop ends on end of input, on "quit", or once no activity is left on screen.
        while ((line = in.readLine()) != null && !line.trim().equals("quit") && host.current() != null) {
            // The limit of 3 keeps the spaces in TEXT. For example, "type edt_email a b" gives
            // ["type", "edt_email", "a b"].
            String[] word = line.trim().split(" ", 3);
            try {
                switch (word[0]) {
                    case "click":
                        if (word.length > 2) {
                            host.click(word[1], Integer.parseInt(word[2]));
                        } else {
                            host.click(word[1]);
                        }
                        break;
                    case "type": host.type(word[1], word.length > 2 ? word[2] : ""); break;
                    case "key": host.key(word[1]); break;
                    // With two words the ID is null and the last word is N. "pick 2" picks 2, and
                    // "pick list 2" picks 2 in list.
                    case "pick": host.pick(word.length > 2 ? word[1] : null, Integer.parseInt(word[word.length - 1])); break;
                    case "back": host.back(); break;
                    case "wait": host.waitFor(Long.parseLong(word[1])); break;
                    case "screen": System.out.print(host.screen()); break;
                    default: System.out.println("[host] " + line + "? commands: " + COMMANDS);
                }
            } catch (RuntimeException e) {
                System.out.println("[host] " + e);
            }
            // Nothing is shown once the last activity has closed; the loop test then ends the
            // session.
            if (host.current() != null) {
                host.show();
            }
        }
    }
}
