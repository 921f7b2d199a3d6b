/*
 * Tests the search result screen, which sorts index entries into a Movies row and a TVShows row of
 * tiles and fills each tile's title, description and rating from a lookup against the shared
 * server. A test either reaches it through home's search or starts it directly with openResults,
 * which serialises MediaModel entries to JSON under the same extras the search screen sets. Rows
 * and tiles are nested RecyclerViews, read through itemInView. A first tap on a tile shows its
 * details in the row and a second tap opens the detail screen. Further tests cover titles with
 * year and date suffixes, titles the lookup does not know, receivers left after rebinding, and a
 * stopped server.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.model.MediaModel;
import org.tellarel.x.model.MovieItemModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "w960dp-h1600dp")
public class SearchResultActivityTest extends AppTestBase {

    /**
     * Looks the id up by resource name through the app's resources; getIdentifier returns 0 for an
     * unknown name, and findViewById then finds nothing.
     */
    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    private String text(View parent, String idName) {
        return textIn(parent, idName);
    }

    private RecyclerView rows() {
        return (RecyclerView) host.find("recyclerView_search_result");
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        // Each row's txt_content holds its group name, so this gives the groups in display order,
        // such as Movies then TVShows.
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            names.add(text(itemInView(rows(), i), "txt_content"));
        }
        return names;
    }

    private View row(int index) {
        return itemInView(rows(), index);
    }

    private View tile(int rowIndex, int index) {
        // Each row holds its own list of tiles under item_content_recyclerView, so the tile is
        // read from that inner list rather than from rows().
        return itemInView((RecyclerView) row(rowIndex).findViewById(id("item_content_recyclerView")), index);
    }

    private int tileCount(int rowIndex) {
        return ((RecyclerView) row(rowIndex).findViewById(id("item_content_recyclerView"))).getAdapter().getItemCount();
    }

    /** A tap on a touch screen: the first shows the tile's details in its row. */
    private void tap(View tile) {
        tile.performClick();
        // Settling lets the row rebind or the detail screen start before the test reads anything.
        host.settle();
    }

    private float rating(int rowIndex) {
        return ((RatingBar) row(rowIndex).findViewById(id("ratingBar"))).getRating();
    }

    /**
     * Only id, title and type are set; movies entries land in the Movies row and series entries in
     * the TVShows row.
     */
    private static MediaModel media(String mediaId, String title, String type) {
        MediaModel m = new MediaModel();
        m.setMedia_ID(mediaId);
        m.setMedia_Title(title);
        m.setMedia_Type(type);
        return m;
    }

    /** Starts the result list with these index entries, as the home search button does. */
    private void openResults(String searchTitle, MediaModel... entries) {
        host.start(new Intent(host.app, SearchResultActivity.class)
                .putExtra("SearchTitle", searchTitle)
                .putExtra("ResultArray", new Gson().toJson(Arrays.asList(entries))), -1);
    }

    @Test
    public void homeSearchListsMoviesAndTvShowsWithTheirDetailsAndOpensThem() throws Exception {
        openHomeWithIptvTrial();
        View home = host.find("home_recyclerview");
        // Home's first row carries a search button that opens the search screen, where Harbor is
        // then typed.
        itemInView((RecyclerView) home, 0).findViewById(id("imgBtn_search")).performClick();
        host.settle();
        host.type("edt_search", "Harbor");
        // The search screen's button is looked up inside layout_search, since home's row uses the
        // same id imgBtn_search.
        host.find("layout_search").findViewById(id("imgBtn_search")).performClick();
        host.settle();

        assertEquals(SearchResultActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("txt_title: Harbor"));
        // The three Harbor matches split into two movies and one series, Harbor Patrol.
        assertEquals(Arrays.asList("Movies", "TVShows"), rowNames());
        assertEquals(2, tileCount(0));
        assertEquals(1, tileCount(1));

        // The first tap only reveals group_detail and fills it from the lookup: the title without
        // its year, the overview and a rating of 3.5.
        tap(tile(0, 0));
        assertEquals(View.VISIBLE, row(0).findViewById(id("group_detail")).getVisibility());
        assertEquals("Night Harbor", text(row(0), "txt_content_title"));
        assertEquals("A dock worker finds a ledger that ties the port to a missing ship.", text(row(0), "txt_content_description"));
        assertEquals(3.5f, rating(0), 0f);

        // A second tap on the same tile opens the detail screen with the looked-up movie,
        // including its genre ids and an image path built on the movie image host.
        tap(tile(0, 0));
        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertEquals("Movies", host.current().getIntent().getStringExtra("Type"));
        MovieItemModel movie = movieExtra();
        assertEquals(101, movie.getId());
        assertEquals("Night Harbor", movie.getTitle());
        assertEquals("550101", movie.getTmdbid());
        assertEquals("2019-10-04", movie.getReleaseDate());
        assertEquals(Arrays.asList(18, 53), movie.getGenre_ids());
        assertEquals(API.MOVIES_IMAGE_HOSTING_URL + "/night_harbor.png", movie.getImage_path());
        host.current().finish();
        host.settle();

        // Tile 0 of the second row is the series; two taps open it with id 202 and its own release
        // date.
        tap(tile(1, 0));
        tap(tile(1, 0));
        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertEquals("Series", host.current().getIntent().getStringExtra("Type"));
        assertEquals(202, movieExtra().getId());
        assertEquals("2019-09-12", movieExtra().getReleaseDate());
    }

    @Test
    public void titlesAreLookedUpWithoutTheirYearAndDateSuffixes() {
        // Each title ends in a different suffix: dash and year, year in brackets, dash and full
        // date, dash and day.month., and day.month. with no dash; each must be looked up by its
        // bare title.
        openResults("Mixed",
                media("101", "Night Harbor - 2019", "movies"),
                media("102", "The Glass Orchard (2021)", "movies"),
                media("103", "Paper Comets - 2017-07-21", "movies"),
                media("104", "Iron Meadow - 06.11.", "movies"),
                media("106", "Quiet Engines 09.03.", "movies"));

        String[] titles = {"Night Harbor", "The Glass Orchard", "Paper Comets", "Iron Meadow", "Quiet Engines"};
        String[] overviews = {"A dock worker finds a ledger that ties the port to a missing ship.",
                "Two sisters return to run the family greenhouse after a storm.",
                "A boy builds a rocket out of newspaper to reach his father's satellite.",
                "A farming town faces the mine that feeds it.",
                "An engineer tests a silent train across the desert."};
        assertEquals(Arrays.asList("Movies"), rowNames());
        // A first tap on each new tile shows its details even though another tile was shown
        // before, so the loop never leaves this screen.
        for (int i = 0; i < titles.length; i++) {
            tap(tile(0, i));
            assertEquals(titles[i], text(row(0), "txt_content_title"));
            assertEquals(overviews[i], text(row(0), "txt_content_description"));
        }
    }

    @Test
    public void titlesTheMovieDatabaseDoesNotKnowAreListedWithoutDescription() {
        // Night Ferry and Night Watchmen are not known to the lookup, yet each still gets a tile,
        // with the fallback description and a rating of 0.
        openResults("Night",
                media("101", "Night Harbor (2019)", "movies"),
                media("301", "Night Ferry (2011)", "movies"),
                media("302", "Night Watchmen (2014)", "series"));

        assertEquals(Arrays.asList("Movies", "TVShows"), rowNames());
        assertEquals(2, tileCount(0));
        tap(tile(0, 1));
        assertEquals("Night Ferry", text(row(0), "txt_content_title"));
        assertEquals("No description available", text(row(0), "txt_content_description"));
        assertEquals(0f, rating(0), 0f);

        // Even an unknown series opens the detail screen on the second tap, carrying its index id
        // and the fallback description.
        tap(tile(1, 0));
        tap(tile(1, 0));
        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertEquals("Series", host.current().getIntent().getStringExtra("Type"));
        assertEquals(302, movieExtra().getId());
        assertEquals("No description available", movieExtra().getDescription());
    }

    @Test
    public void resultRowsBoundAgainLeaveNoTileReceiversBehind() throws Exception {
        openResults("Night",
                media("101", "Night Harbor (2019)", "movies"),
                media("301", "Night Ferry (2011)", "movies"),
                media("302", "Night Watchmen (2014)", "series"));
        // shown is the receiver count for search_content_has_focus after the first binding; it
        // must be positive, or the later equality would prove nothing.
        int shown = receivers("search_content_has_focus");
        assertTrue(shown > 0);

        // After rebinding every row and settling, the count must still equal shown; a higher count
        // would mean rebound tiles register new receivers without removing the old ones.
        rows().getAdapter().notifyDataSetChanged();
        host.settle();

        assertEquals(shown, receivers("search_content_has_focus"));
    }

    @Test
    public void nothingFoundSaysThereIsNoResult() {
        // The server is stopped before the screen starts, so no lookup succeeds, no rows are built
        // and the no-result message appears.
        server.stop();
        server = null;

        openResults("Harbor",
                media("101", "Night Harbor (2019)", "movies"),
                media("202", "Harbor Patrol (2019)", "series"));

        assertTrue(host.screen().contains("There is no result. Please try again."));
        assertEquals(0, rows().getAdapter().getItemCount());
    }
}
