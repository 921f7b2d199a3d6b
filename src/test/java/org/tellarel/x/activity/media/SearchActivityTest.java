/*
 * Drives the search screen through the shared test host: each test opens home first so its refresh
 * fills the title index, then starts the search screen. The list is read through the helpers:
 * titles walks every adapter position through item, which scrolls and settles only when that row
 * is not laid out yet. Tests check filtering as text is typed, and which screen the search button
 * opens for zero, one or several matches. The last test checks what a tap on a title does once the
 * shared server has been stopped.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.model.MediaModel;
import org.tellarel.x.model.MovieItemModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric runs every test here on a 960dp by 1600dp screen, which decides how many list rows
 * are laid out at once.
 */
@Config(qualifiers = "w960dp-h1600dp")
public class SearchActivityTest extends AppTestBase {

    /** Home first, whose refresh fills the title index, then the search screen. */
    private void openSearch() throws Exception {
        openHomeWithIptvTrial();
        host.start(new Intent(host.app, SearchActivity.class), -1);
    }

    private RecyclerView list() {
        return (RecyclerView) host.find("search_recyclerView");
    }

    /** The view of the list's item at this position, scrolled into view. */
    private TextView item(int position) {
        // findViewByPosition returns null for a position the layout manager has not laid out, so
        // the list is scrolled there and settled first; without the settle the second lookup could
        // still find nothing.
        if (list().getLayoutManager().findViewByPosition(position) == null) {
            list().scrollToPosition(position);
            host.settle();
        }
        return (TextView) list().getLayoutManager().findViewByPosition(position);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter, so only titles that pass the current filter are read,
        // each one scrolled into view by item.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(item(i).getText().toString());
        }
        return titles;
    }

    @Test
    public void typingFiltersTheTitlesAndTheButtonOpensTheDetailOrTheResultList() throws Exception {
        openSearch();
        assertEquals(SearchActivity.class, host.current().getClass());
        // Nine titles are listed before anything is typed, so the empty query shows the whole
        // index that home filled.
        assertEquals(9, titles().size());

        // A query matching nothing empties the list, and the button then shows the no-result
        // dialog, closed with OK so the next query can be typed.
        host.type("edt_search", "zzz");
        assertEquals(0, titles().size());
        host.click("imgBtn_search");
        assertTrue(host.screen().contains("No Search Result. Please try again."));
        host.click("btn_ok");

        // The lowercase query still matches Copper Valley, so the filter ignores case; one match
        // sends the button straight to the detail screen as a series, with entry 201's id and
        // dates.
        host.type("edt_search", "copper");
        assertEquals(Arrays.asList("Copper Valley (2016)"), titles());
        host.click("imgBtn_search");
        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertEquals("Series", host.current().getIntent().getStringExtra("Type"));
        MovieItemModel serie = movieExtra();
        assertEquals(201, serie.getId());
        assertEquals("Copper Valley (2016)", serie.getTitle());
        assertEquals("660201", serie.getTmdbid());
        assertEquals("2016-03-01", serie.getReleaseDate());
        // Finishing the detail screen and settling brings the search screen back for the next
        // query.
        host.current().finish();
        host.settle();

        // Night Harbor matches too, so the query may sit anywhere in the title; with three matches
        // the button opens the result list, passing the query and the matches as a JSON array.
        host.type("edt_search", "Harbor");
        assertEquals(Arrays.asList("Night Harbor (2019)", "Harbor Lights (2020)", "Harbor Patrol (2019)"), titles());
        host.click("imgBtn_search");
        assertEquals(SearchResultActivity.class, host.current().getClass());
        assertEquals("Harbor", host.current().getIntent().getStringExtra("SearchTitle"));
        List<MediaModel> results = new Gson().fromJson(host.current().getIntent().getStringExtra("ResultArray"),
                new TypeToken<List<MediaModel>>() { }.getType());
        // The third entry is media id 202, in the same order as the listed titles, where Harbor
        // Patrol comes third.
        assertEquals("202", results.get(2).getMedia_ID());
        assertEquals(3, results.size());
    }

    @Test
    public void tappingATitleOpensItsDetail() throws Exception {
        openSearch();

        // Position 2 of the unfiltered list is the movie with id 103, whose looked-up description
        // reaches the detail screen.
        item(2).performClick();
        host.settle();

        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertEquals("Movies", host.current().getIntent().getStringExtra("Type"));
        assertEquals(103, movieExtra().getId());
        assertEquals("A boy builds a rocket out of newspaper to reach his father's satellite.", movieExtra().getDescription());
    }

    @Test
    public void lookupThatCannotReachTheMovieDatabaseSaysSo() throws Exception {
        openSearch();
        // With the server stopped before the tap, the title's detail lookup fails, so the screen
        // stays on search and shows the network error.
        server.stop();
        server = null;

        item(0).performClick();
        host.settle();

        assertEquals(SearchActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("Search part - Get Media details getting Network Error."));
    }
}
