/*
 * Robolectric tests that drive the home screen's Apps menu, Kodi menu and support button against
 * the stub server, then check what the app handed out. They check installer intents, launch
 * intents, dialogs, stored version codes and the files written under the media player's data
 * folder. Each test opens home, picks a menu, taps a tile through tapTile, and reads the results
 * from the host, shared preferences and disk.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.Constant;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Fixed width and height qualifiers give every run the same large-screen layout, so row and tile
 * positions match what the helpers expect.
 */
@Config(qualifiers = "w960dp-h1600dp")
public class HomeDownloadsTest extends AppTestBase {

    /**
     * Package offered by the first Apps tile; it is also the preference key under which the app
     * stores that app's downloaded version code.
     */
    private static final String NOTE_PAD = "org.example.notepad";

    /** Taps a tile of the first content row: the first tap focuses it, the next one opens it. */
    private void tapTile(int index) {
        View tile = itemInView(viewIn(homeRow(2), "item_content_recyclerView"), index);
        // Counts outside intents plus dialogs before the tap; if the first click added neither,
        // the tile only took focus, so it is clicked again. For example, 0 before and still 0
        // after means a second click.
        int before = host.outside.size() + host.dialogs().size();
        tile.performClick();
        host.settle();
        if (host.outside.size() + host.dialogs().size() == before) {
            tile.performClick();
            host.settle();
        }
    }

    // ---- What the host saw ----

    private Intent lastOutside() {
        // Throws if no intent has left the app yet, so call it only after something was launched.
        return host.outside.get(host.outside.size() - 1);
    }

    private Uri provided(String fileName) {
        // Content URI for a file in the app's external files folder under the app's provider
        // authority; the installer intents must carry exactly this URI.
        return FileProvider.getUriForFile(host.app, "org.tellarel.x.provider", new File(host.app.getExternalFilesDir(null), fileName));
    }

    private File kodiData() {
        // Media player's data folder on shared storage; the Kodi tests seed it and check what
        // extraction left there.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + Constant.MEDIA_PLAYER_PACKAGENAME + "/files/.kodi");
    }

    private Map<String, String> installedBuilds() {
        // KODI_DATA holds JSON mapping each installed build name to its date.
        return new Gson().fromJson(SharePrefUtil.getString(host.app, "KODI_DATA", ""), new TypeToken<HashMap<String, String>>() { }.getType());
    }

    // ---- Apps menu ----

    @Test
    public void missingAppIsDownloadedAndInstalledThenOpens() throws Exception {
        openHome();
        clickHomeMenu("Apps");

        // One tap on a missing app downloads it, installs it and records version 3; a second tap
        // must launch it without a second installer intent.
        tapTile(0);
        assertTrue(labelShown("App Downloading 100%"));
        assertEquals(1, installers().size());
        assertEquals(provided("app.apk"), installers().get(0).getData());
        assertEquals(3, SharePrefUtil.getInt(host.app, NOTE_PAD, -1));
        assertTrue(Utils.isPackageInstalled(NOTE_PAD, host.app));

        tapTile(0);
        assertEquals(NOTE_PAD, lastOutside().getComponent().getPackageName());
        assertEquals(1, installers().size());
    }

    @Test
    public void appOlderThanTheServersIsDownloadedAgain() throws Exception {
        // Installed version 2 and stored 2 are both below the server's 3, so the tap downloads
        // again and both values become 3.
        host.installApp(NOTE_PAD, 2);
        SharePrefUtil.saveInt(host.app, NOTE_PAD, 2);
        openHome();
        clickHomeMenu("Apps");

        tapTile(0);

        assertEquals(1, installers().size());
        assertEquals(3, SharePrefUtil.getInt(host.app, NOTE_PAD, -1));
        assertEquals(3, host.app.getPackageManager().getPackageInfo(NOTE_PAD, 0).getLongVersionCode());
    }

    // ---- Kodi menu: the media player and its builds ----

    @Test
    public void buildInstallsThePlayerReplacesOldDataAndOffersToLaunch() throws Exception {
        // A stale settings file is seeded so the test can prove a build install wipes the old data
        // first.
        File oldSettings = new File(kodiData(), "userdata/old_settings.xml");
        oldSettings.getParentFile().mkdirs();
        Files.write(oldSettings.toPath(), "<settings/>".getBytes());
        openHome();
        clickHomeMenu("Kodi");

        tapTile(0);

        assertEquals(provided("kodi.apk"), installers().get(0).getData());
        assertEquals(20, SharePrefUtil.getInt(host.app, Constant.MEDIA_PLAYER_PACKAGENAME, -1));
        assertTrue(labelShown("Extracting 100%"));
        assertTrue(new File(kodiData(), "addons/skin.classic/addon.xml").isFile());
        assertTrue(new File(kodiData(), "userdata/guisettings.xml").isFile());
        assertFalse(oldSettings.exists());
        assertEquals("2024-05-01", installedBuilds().get("Classic Build"));
        assertTrue(host.screen().contains("Build successfully installed"));

        // The OK button of the success dialog launches the player.
        host.click("btn_ok");
        assertEquals(Constant.MEDIA_PLAYER_PACKAGENAME, lastOutside().getComponent().getPackageName());
    }

    @Test
    public void installedBuildAsksToDownloadAgainOrLaunch() throws Exception {
        // Player version and build date already match the server, so the tap offers a re-download;
        // cancel launches the player, while OK re-extracts the build without installing the player
        // again.
        host.installApp(Constant.MEDIA_PLAYER_PACKAGENAME, 20);
        SharePrefUtil.saveInt(host.app, Constant.MEDIA_PLAYER_PACKAGENAME, 20);
        SharePrefUtil.saveString(host.app, "KODI_DATA", "{\"Classic Build\":\"2024-05-01\"}");
        openHome();
        clickHomeMenu("Kodi");

        tapTile(0);
        assertTrue(host.screen().contains("There are no updates."));
        assertTrue(host.screen().contains("Would you like to download the build again or launch?"));
        host.click("btn_cancel");
        assertEquals(Constant.MEDIA_PLAYER_PACKAGENAME, lastOutside().getComponent().getPackageName());

        tapTile(0);
        host.click("btn_ok");
        assertTrue(new File(kodiData(), "addons/skin.classic/addon.xml").isFile());
        assertTrue(host.screen().contains("Build successfully installed"));
        assertTrue(installers().isEmpty());
    }

    @Test
    public void buildEntryThatWouldLandOutsideTheTargetIsRefused() throws Exception {
        // The second tile's build gets an entry whose path climbs out of the data folder;
        // extraction must fail, write nothing outside, and leave KODI_DATA unset.
        server.downloads.addToBuild("Lite Build", "../../escaped.txt", "outside");
        openHome();
        clickHomeMenu("Kodi");

        tapTile(1);

        assertFalse(new File(kodiData(), "../../escaped.txt").exists());
        assertTrue(host.screen().contains("Failed to extract"));
        assertEquals("", SharePrefUtil.getString(host.app, "KODI_DATA", ""));
    }

    @Test
    public void playerDetailsThatCannotBeReachedSaySo() throws Exception {
        openHome();
        clickHomeMenu("Kodi");
        // Stopping the server after the menu loaded makes only the tile's details request fail.
        server.stop();
        server = null;

        tapTile(0);

        assertTrue(host.screen().contains("Kodi Details getting network error"));
        assertTrue(installers().isEmpty());
    }

    // ---- The support button ----

    private void clickSupport() {
        viewIn(homeRow(0), "imgBtn_support").performClick();
        host.settle();
    }

    @Test
    public void supportButtonDownloadsAndInstallsTheSupportAppsThenOpensThem() throws Exception {
        openHome();

        clickSupport();
        assertTrue(host.screen().contains("First we need to download the support apps before we can assist you."));
        // button1 is the platform dialog's positive button; confirming downloads both support
        // apps, handed to the installer in this order.
        host.click("android:id/button1");

        assertEquals(provided("TeamViewerQS.apk"), installers().get(0).getData());
        assertEquals(provided("TeamViewerQSAddon_aosp_v3.apk"), installers().get(1).getData());
        // With the support apps installed, the same button launches the launch package instead.
        clickSupport();
        assertEquals(Constant.LaunchAPKPackage, lastOutside().getComponent().getPackageName());
    }
}
