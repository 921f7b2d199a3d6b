/*
 * Robolectric tests for the movie and series detail screen and its player. The screen opens either
 * from a home tile or directly with the extras a tile would pass: a Type and a Gson-serialised
 * `MovieItemModel`. Each test first sets up the device as `watcher` (paid, trial taken) or
 * `iptvUnpaid`, plays for a while with `host.waitFor`, and leaves with two backs. It then asks the
 * test server where the item would resume: a break time for a movie, or the last episode plus its
 * break time for a series. `ask` prefixes every request with the device id and MAC. The tests
 * cover the resume rule, moving on between episodes, favourites, subtitle downloads, the
 * stream-type fallback, and the redirects to payment and PIN screens.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.activity.auth.PinCodeVerifyActivity;
import org.tellarel.x.activity.payment.IPTVAccessPaymentActivity;
import org.tellarel.x.model.MovieItemModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Config(qualifiers = "w960dp-h1600dp")
public class MoviesDetailActivityTest extends AppTestBase {

    /**
     * Catalogue ids in the test server. `open` puts the same id into the movie JSON, and the
     * assertions query by it.
     */
    private static final int NIGHT_HARBOR = 101;
    private static final int COPPER_VALLEY = 201;
    private static final int STARLIGHT_DINER = 203;

    /** A confirmed, paid device that has taken its free IPTV trial. */
    private void watcher() throws Exception {
        registerConfirmAndMarkPaid();
        takeIptvTrial();
        setAppDevice();
    }

    /** A confirmed device with app access that has not paid for IPTV. */
    private void iptvUnpaid() throws Exception {
        registerConfirmAndMarkPaid();
        setAppDevice();
    }

    /** Opens the detail screen with the extras a home tile gives it. */
    private Activity open(String type, int id, String title, String tmdbid) {
        MovieItemModel movie = new MovieItemModel();
        movie.setId(id);
        movie.setTitle(title);
        movie.setTmdbid(tmdbid);
        return host.start(new Intent(host.app, MoviesDetailActivity.class)
                .putExtra("Type", type).putExtra("Movie", new Gson().toJson(movie)), -1);
    }

    private Activity openNightHarbor() {
        return open("Movies", NIGHT_HARBOR, "Night Harbor (2019)", "550101");
    }

    private Activity openCopperValley() {
        return open("Series", COPPER_VALLEY, "Copper Valley (2016)", "660201");
    }

    private JSONObject ask(String url, String... keysAndValues) throws Exception {
        // Four extra slots hold the deviceid and macaddress pairs. For example, ("movieid", "101")
        // becomes six strings.
        String[] all = new String[keysAndValues.length + 4];
        all[0] = "deviceid";
        all[1] = DEVICE;
        all[2] = "macaddress";
        all[3] = "m";
        System.arraycopy(keysAndValues, 0, all, 4, keysAndValues.length);
        return new JSONObject(post(url, all));
    }

    /** Where the server will resume this movie for the device. */
    private String movieBreakTime(int id) throws Exception {
        return ask(API.GET_MOVIE_DATA, "movieid", String.valueOf(id)).getString("breaktime");
    }

    /** The episode the server has last watched for this series, and where in it. */
    private String lastWatched(int id) throws Exception {
        String last = ask(API.GET_LAST_WATCHED_EPISODEID, "serieid", String.valueOf(id)).getString("last");
        // Makes two requests, first for the last episode id and then for that episode's break
        // time, and joins them with a space, as in "S01 E01 00:10:00".
        return last + " " + ask(API.GET_SERIE_DATA, "serieid", String.valueOf(id), "episodeid", last).getString("breaktime");
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    private void leave() {
        // Two backs close the player and then the screen. The tests read the server records only
        // after this.
        host.back();
        host.back();
    }

    // ---- The home screen ----

    private void openFromHome(String rowName, int index) {
        View tile = homeTile(rowName, index);
        // The first click selects the tile and the second opens it.
        tile.performClick();
        tile.performClick();
        host.settle();
    }

    private void homeOnMovies() {
        startHome();
        clickHomeMenu("Movies");
    }

    // ---- J8, J14: play a movie from a home tile and leave it ----

    @Test
    public void movieFromAHomeTilePlaysAndLeavingRecordsItInTheWatchingRow() throws Exception {
        watcher();
        homeOnMovies();
        // The Watching row is absent until something has been played and left.
        assertFalse(homeRowNames().contains("Watching"));

        openFromHome("Latest", 0);
        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("Night Harbor (2019)"));
        assertEquals(View.GONE, host.find("img_logo").getVisibility());
        // Thirty minutes of play hides the overlay, and leaving records a break time of 00:30:00.
        host.waitFor(30 * 60);
        assertEquals(View.GONE, host.find("layout_overlay").getVisibility());
        leave();

        assertEquals(HomeActivity.class, host.current().getClass());
        assertTrue(homeRowNames().contains("Watching"));
        assertEquals("00:30:00", movieBreakTime(NIGHT_HARBOR));

        openFromHome("Watching", 0);
        // A movie with a break time opens with Resume and a visible play-from-start button.
        assertEquals("Resume", text("btn_play"));
        assertEquals(View.VISIBLE, host.find("btn_play_from_start").getVisibility());
    }

    // ---- The resume rule: resume a little before the break time, or start over ----

    @Test
    public void movieResumesThreeSecondsBeforeItsBreakTimeOrFromTheStartAndEndsFullyWatched() throws Exception {
        watcher();
        // Seeds a record at 00:30:00 so that the detail screen offers Resume.
        ask(API.MOVIE_RECORD, "movieid", "101", "showname", "Night Harbor (2019)", "breaktime", "00:30:00",
                "length", "01:52:00", "start", "2024-01-01 20:00:00", "genre_ids", "[18, 53]");

        openNightHarbor();
        assertEquals("Resume", text("btn_play"));
        host.click("btn_play");
        leave();
        // Resume starts three seconds early, and leaving at once records that point: 00:30:00
        // minus 3 s is 00:29:57.
        assertEquals("00:29:57", movieBreakTime(NIGHT_HARBOR));

        openNightHarbor();
        host.click("btn_play_from_start");
        host.waitFor(60);
        leave();
        // Playing from the start for 60 seconds records 00:01:00, replacing the earlier record.
        assertEquals("00:01:00", movieBreakTime(NIGHT_HARBOR));

        Activity detail = openNightHarbor();
        host.click("btn_play_from_start");
        // 112 minutes is the seeded length, 01:52:00. Reaching the end closes the screen and
        // records "fully".
        host.waitFor(112 * 60);
        assertTrue(detail.isFinishing() || detail.isDestroyed());
        assertEquals("fully", movieBreakTime(NIGHT_HARBOR));

        openNightHarbor();
        // A fully watched movie offers Play and hides the play-from-start button.
        assertEquals("Play", text("btn_play"));
        assertEquals(View.GONE, host.find("btn_play_from_start").getVisibility());
    }

    // ---- J9: play a series ----

    @Test
    public void seriesStartsAtItsFirstEpisodeAndLeavingRecordsTheEpisode() throws Exception {
        watcher();

        Activity detail = openCopperValley();
        assertTrue(host.find("btn_episodes").isEnabled());
        assertEquals(View.GONE, host.find("img_logo").getVisibility());
        host.waitFor(10 * 60);
        leave();

        assertTrue(detail.isFinishing() || detail.isDestroyed());
        // With no record, playback begins at S01 E01, and ten minutes of play are stored against
        // that episode.
        assertEquals("S01 E01 00:10:00", lastWatched(COPPER_VALLEY));
    }

    @Test
    public void nextEpisodePlaysWhenOneEndsAndTheLastOneClosesTheScreen() throws Exception {
        watcher();

        Activity detail = open("Series", STARLIGHT_DINER, "Starlight Diner (2022)", "660203");
        // After the first episode ends, the screen stays open and the next episode starts. When
        // the second episode ends, the screen closes.
        host.waitFor(25 * 60);
        assertEquals("S01 E01 fully", lastWatched(STARLIGHT_DINER));
        assertFalse(detail.isFinishing());

        host.waitFor(24 * 60);
        assertEquals("S01 E02 fully", lastWatched(STARLIGHT_DINER));
        assertTrue(detail.isFinishing() || detail.isDestroyed());
    }

    @Test
    public void seriesResumesItsLastEpisodeOrGoesOnPastAFullyWatchedOne() throws Exception {
        watcher();
        // Seeds S01 E02 as fully watched. Opening the series then offers Play and goes on to S02
        // E01 from the start.
        ask(API.SERIE_RECORD, "serieid", "201", "episodeid", "S01 E02", "showname", "Copper Valley (2016)",
                "breaktime", "fully", "start", "2024-01-01 20:00:00", "genre_ids", "[18, 80]");

        openCopperValley();
        assertEquals("Play", text("btn_play"));
        host.waitFor(20 * 60);
        leave();
        assertEquals("S02 E01 00:20:00", lastWatched(COPPER_VALLEY));

        openCopperValley();
        assertEquals("Resume", text("btn_play"));
        assertEquals(View.VISIBLE, host.find("btn_play_from_start").getVisibility());
        leave();
        // Leaving at once after a resume records 00:19:57, so episodes get the same three-second
        // rewind as movies.
        assertEquals("S02 E01 00:19:57", lastWatched(COPPER_VALLEY));
    }

    // ---- J11: favourites ----

    /** Nothing plays before the IPTV trial is taken, so leaving sends only the favourite state. */
    @Test
    public void favouriteTogglesTheServersListAndTheHomeRow() throws Exception {
        iptvUnpaid();
        homeOnMovies();

        openFromHome("Latest", 0);
        // With no IPTV trial, the plans screen opens over the detail screen, and this back closes
        // it.
        host.back();
        host.click("btn_favorite");
        assertEquals("Unfavorite", text("btn_favorite"));
        leave();
        assertTrue(homeRowNames().contains("Favourites"));
        // The server's Favourites list for Movies now starts with Night Harbor.
        assertEquals(NIGHT_HARBOR, ask(API.GET_MENU_DATA_URL, "menu", "Movies").getJSONObject("ContentData")
                .getJSONArray("Favourites").getJSONObject(0).getInt("id"));

        openFromHome("Favourites", 0);
        host.back();
        assertEquals("Unfavorite", text("btn_favorite"));
        host.click("btn_favorite");
        assertEquals("Favorite", text("btn_favorite"));
        leave();
        assertFalse(homeRowNames().contains("Favourites"));
        assertEquals(0, ask(API.GET_MENU_DATA_URL, "menu", "Movies").getJSONObject("ContentData")
                .getJSONArray("Favourites").length());
    }

    @Test
    public void seriesFavouriteChangesTheServersList() throws Exception {
        watcher();

        openCopperValley();
        host.click("btn_favorite");
        assertEquals("Unfavorite", text("btn_favorite"));
        // Here the server list changes on the click itself, before the screen is left.
        assertEquals(COPPER_VALLEY, ask(API.GET_MENU_DATA_URL, "menu", "Series").getJSONObject("ContentData")
                .getJSONArray("Favourites").getJSONObject(0).getInt("id"));

        host.click("btn_favorite");
        assertEquals("Favorite", text("btn_favorite"));
        assertEquals(0, ask(API.GET_MENU_DATA_URL, "menu", "Series").getJSONObject("ContentData")
                .getJSONArray("Favourites").length());
    }

    // ---- J12: subtitles ----

    private void chooseLanguage(int index) {
        host.click("btn_subtitles");
        // The subtitle chooser is the most recent dialog.
        AlertDialog dialog = (AlertDialog) host.dialogs().get(host.dialogs().size() - 1);
        ListView languages = dialog.getListView();
        // Clicks the language row with a view built from the list's own adapter, then confirms
        // with the positive button.
        languages.performItemClick(languages.getAdapter().getView(index, null, languages), index, index);
        Button done = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        done.performClick();
        host.settle();
    }

    @Test
    public void chosenLanguageDownloadsAndUnpacksTheEpisodesSubtitle() throws Exception {
        watcher();
        File srt = new File(host.app.getExternalFilesDir(null), "subtitle.srt");
        // Deletes any earlier file so that reading it shows a fresh download.
        srt.delete();

        openCopperValley();
        chooseLanguage(1);

        String subtitle = new String(Files.readAllBytes(srt.toPath()), StandardCharsets.UTF_8);
        assertTrue(subtitle, subtitle.contains("Copper Valley S01 E01"));
        assertTrue(subtitle, subtitle.contains("Subtitles in English."));
        host.waitFor(5 * 60);
        leave();
        assertEquals("S01 E01 00:05:00", lastWatched(COPPER_VALLEY));
    }

    /** The player finds the movie does not play as the type its name suggests, so another type is tried. */
    @Test
    public void subtitleAfterAStreamTypeFallbackIsMergedOverTheSourceThatPlays() throws Exception {
        watcher();
        MoviesDetailActivity detail = (MoviesDetailActivity) openNightHarbor();
        // Calling onPlayerError directly makes the screen move on to another stream type before
        // the subtitle is chosen. The chosen subtitle must then be merged over the HLS source that
        // plays.
        detail.onPlayerError(null);
        host.settle();

        chooseLanguage(1);
        assertTrue(detail.mediaSource instanceof HlsMediaSource);
    }

    // ---- IPTV payment state and the PIN ----

    @Test
    public void movieBeforeTheTrialOpensThePlansWithTheTrialAndStaysOpen() throws Exception {
        iptvUnpaid();

        openNightHarbor();

        assertEquals(IPTVAccessPaymentActivity.class, host.current().getClass());
        assertEquals("trial", host.current().getIntent().getStringExtra("Type"));
        assertEquals(View.VISIBLE, host.find("radioButton_option5").getVisibility());
        host.back();
        // Going back from the trial plans leaves the movie screen open.
        assertEquals(MoviesDetailActivity.class, host.current().getClass());
    }

    @Test
    public void paymentDueOpensThePlansWithoutTheTrial() throws Exception {
        iptvUnpaid();
        server.endTrial(DEVICE);

        openCopperValley();
        assertEquals(IPTVAccessPaymentActivity.class, host.current().getClass());
        assertEquals(View.GONE, host.find("radioButton_option5").getVisibility());
        host.back();
        // For a series, going back from the plans leaves no activity, unlike the movie case below.
        assertNull(host.current());

        openNightHarbor();
        assertEquals(IPTVAccessPaymentActivity.class, host.current().getClass());
        assertEquals("Client must pay first", host.current().getIntent().getStringExtra("Type"));
        assertEquals(View.GONE, host.find("radioButton_option5").getVisibility());
        host.back();
        assertEquals(MoviesDetailActivity.class, host.current().getClass());
    }

    @Test
    public void unconfirmedDeviceIsSentToThePinScreen() throws Exception {
        register("me@example.com");
        setAppDevice();

        openNightHarbor();

        assertEquals(PinCodeVerifyActivity.class, host.current().getClass());
        // KeepState is set, and finishing the PIN screen leaves no activity behind.
        assertTrue(host.current().getIntent().getBooleanExtra("KeepState", false));
        host.current().finish();
        host.settle();
        assertNull(host.current());
    }
}
