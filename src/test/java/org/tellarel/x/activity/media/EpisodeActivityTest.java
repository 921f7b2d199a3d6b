/*
 * Tests the episode picker opened from a series' player screen. Setup registers, confirms and
 * marks DEVICE paid, takes a free-trial IPTV charge, and stores the same device id and MAC in
 * BoxXApp. That way the app's requests and the test's direct posts name one device. Tests open
 * MoviesDetailActivity with a series JSON the way a home tile does, press btn_episodes and read
 * rows of the season and episode lists. The 1600dp height gives those lists room to lay out the
 * rows being read.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.model.MovieItemModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@Config(qualifiers = "w960dp-h1600dp")
public class EpisodeActivityTest extends AppTestBase {

    @Before
    public void watcher() throws Exception {
        registerAndConfirm("me@example.com");
        server.markPaid(DEVICE);
        post(API.IPTV_CHARGE, "deviceid", DEVICE, "macaddress", "m", "stripeToken", "FreeTrial");
        BoxXApp.getmInstance().setDevice_id(DEVICE);
        BoxXApp.getmInstance().setMacAddress("m");
    }

    /** Opens Copper Valley's player as a home tile does; tmdbid "" is a series the movie database lacks. */
    private void openCopperValley(String tmdbid) {
        // Id 201 is the serie id that lastWatched later asks the server about.
        MovieItemModel serie = new MovieItemModel();
        serie.setId(201);
        serie.setTitle("Copper Valley (2016)");
        serie.setTmdbid(tmdbid);
        host.start(new Intent(host.app, MoviesDetailActivity.class)
                .putExtra("Type", "Series").putExtra("Movie", new Gson().toJson(serie)), -1);
    }

    private View item(String listIdName, int position) {
        return itemInView((RecyclerView) host.find(listIdName), position);
    }

    private String text(View parent, String idName) {
        return textIn(parent, idName);
    }

    /**
     * Reads the series' last watched episode directly from the stub server, using the device id
     * and MAC set in watcher.
     */
    private String lastWatched() throws Exception {
        return new JSONObject(post(API.GET_LAST_WATCHED_EPISODEID, "deviceid", DEVICE, "macaddress", "m", "serieid", "201"))
                .getString("last");
    }

    @Test
    public void chosenEpisodeOfAnotherSeasonPlaysInThePlayer() throws Exception {
        openCopperValley("660201");
        host.click("btn_episodes");

        assertEquals(EpisodeActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("2 Seasons"));
        assertEquals("The Long Road", text(item("recyclerview_episodes", 0), "txt_episode_title"));
        assertEquals("The new sheriff arrives.", text(item("recyclerview_episodes", 0), "txt_episode_overview"));
        assertEquals("02", text(item("recyclerview_season", 1), "txt_num_season"));

        // Clicking the second season row reloads the episode list with season two; settle lets the
        // new rows bind before they are read.
        item("recyclerview_season", 1).performClick();
        host.settle();
        View caveIn = item("recyclerview_episodes", 1);
        assertEquals("Cave-In", text(caveIn, "txt_episode_title"));
        assertEquals("2017-03-14", text(caveIn, "txt_episode_release_date"));
        // The click goes to the episode's image inside the row, found by its resource name in the
        // app's package.
        caveIn.findViewById(host.app.getResources().getIdentifier("img_episode", "id", host.app.getPackageName())).performClick();
        host.settle();

        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        // The watched episode is read only after both back presses leave the player and the
        // picker. It must be the second episode of season two, in the form S02 E02.
        host.back();
        host.back();
        assertEquals("S02 E02", lastWatched());
    }

    @Test
    public void backFromThePickerBringsTheOverlayBack() {
        openCopperValley("660201");
        host.click("btn_episodes");

        host.back();

        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertEquals(View.VISIBLE, host.find("layout_overlay").getVisibility());
    }

    @Test
    public void episodesOfASeasonAreListedByNumber() {
        ArrayList<String> episodes = new ArrayList<>();
        for (int e = 1; e <= 10; e++) {
            episodes.add("S1 E" + e);
        }
        LinkedHashMap<String, ArrayList<String>> seasons = new LinkedHashMap<>();
        seasons.put("S1", episodes);
        // The picker is started directly with one season of ten episode ids in order. Clicking the
        // image at position 1 must return the second id, S1 E2, as the result's episodeID extra.
        Activity picker = host.start(new Intent(host.app, EpisodeActivity.class).putExtra("serieid", 201)
                .putExtra("tmdbid", "").putExtra("title", "Copper Valley (2016)")
                .putExtra("mapSeason", new Gson().toJson(seasons)), 120);

        viewIn(item("recyclerview_episodes", 1), "img_episode").performClick();
        assertEquals("S1 E2", shadowOf(picker).getResultIntent().getStringExtra("episodeID"));
    }

    @Test
    public void seriesWithoutAMovieDatabaseIdListsItsEpisodesUnderItsTitle() {
        // With an empty tmdbid the series has no movie database entry, so each episode row falls
        // back to the series title and a fixed overview text.
        openCopperValley("");
        host.click("btn_episodes");

        assertTrue(host.screen().contains("2 Seasons"));
        assertEquals("Copper Valley (2016)", text(item("recyclerview_episodes", 1), "txt_episode_title"));
        assertEquals("No available overview", text(item("recyclerview_episodes", 1), "txt_episode_overview"));
    }
}
