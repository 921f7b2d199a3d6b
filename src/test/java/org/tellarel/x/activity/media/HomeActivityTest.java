/*
 * Tests the home screen of a confirmed, paid device. It covers the menus and rows loaded from the
 * stub server, menu switching, background refresh of the guide and title index, search, settings,
 * row tiles with their live previews, and broadcasts sent by other screens. Home row 0 holds the
 * header buttons and clock, row 1 the menu strip, and later rows the content of the active menu.
 * Most tests start from openHomeWithIptvTrial; openHomeWithMenus sets the server's menu list
 * instead. Timed cases move the clock with host.waitFor and read stored timestamps through
 * SharePrefUtil.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.API;
import org.tellarel.x.AppHost;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.activity.auth.PinCodeVerifyActivity;
import org.tellarel.x.activity.payment.VPNAccessPaymentActivity;
import org.tellarel.x.adapter.HomeContentItemAdapter;
import org.tellarel.x.adapter.HomeItemAdapter;
import org.tellarel.x.custom.ExoPlayerManager;
import org.tellarel.x.db.DatabaseHelper;
import org.tellarel.x.model.HomeColumnModel;
import org.tellarel.x.model.MediaModel;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Config(qualifiers = "w960dp-h1600dp")
public class HomeActivityTest extends AppTestBase {

    /**
     * One hour in milliseconds (3,600,000); as a long it keeps products such as 24 * HOUR in long
     * arithmetic.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /** A confirmed, paid device on the home screen with the menus its account has set up. */
    private void openHomeWithMenus(String... menus) throws Exception {
        registerConfirmAndMarkPaid();
        // Called with no names, this gives the server an empty menu list, which is how the setup
        // error case is reached.
        server.setMenus(DEVICE, menus);
        startHome();
    }

    /**
     * Collects menu names in adapter order by reading txt_menu_item_detail from each item of the
     * strip in home row 1.
     */
    private List<String> menuNames() {
        List<String> names = new ArrayList<>();
        RecyclerView menus = viewIn(homeRow(1), "home_item_recycler");
        for (int i = 0; i < menus.getAdapter().getItemCount(); i++) {
            names.add(textIn(itemInView(menus, i), "txt_menu_item_detail"));
        }
        return names;
    }

    /**
     * Clicks a view inside parent and then settles, so the click's work and any screen change
     * finish before the test reads the screen.
     */
    private void click(View parent, String idName) {
        viewIn(parent, idName).performClick();
        host.settle();
    }

    /**
     * Home counts as busy while either progress message is on screen; tests expect both to be gone
     * once loading ends, errors included.
     */
    private boolean progressShowing() {
        return host.screen().contains("Please wait while we update your content") || host.screen().contains("Loading...");
    }

    // ---- J1: open the home screen ----

    @Test
    public void homeShowsTheServersMenusAndTheFirstMenusRows() throws Exception {
        openHomeWithIptvTrial();

        assertTrue(host.screen().contains("Welcome to Box X2"));
        assertEquals(Arrays.asList("Live TV", "Movies", "Series", "Apps", "Kodi"), menuNames());
        assertEquals(Arrays.asList("News", "Entertainment", "Kids"), homeRowNames());
        assertEquals("Live TV", BoxXApp.getmInstance().getActive_Menu());
        assertFalse(progressShowing());
    }

    @Test
    public void savedMenuOrderKeepsItsOrderDropsGoneMenusAndAddsNewOnes() throws Exception {
        // The saved order lists Kodi, Gaming (a menu the server lacks) and Live TV. The expected
        // strip keeps Kodi before Live TV, drops Gaming, and adds the server's remaining menus
        // Movies, Series and Apps in server order.
        SharePrefUtil.saveString(host.app, "Menu_Array",
                "[{\"name\":\"Kodi\",\"imageUrl\":\"\"},{\"name\":\"Gaming\",\"imageUrl\":\"\"},{\"name\":\"Live TV\",\"imageUrl\":\"\"}]");

        openHomeWithIptvTrial();

        assertEquals(Arrays.asList("Kodi", "Live TV", "Movies", "Series", "Apps"), menuNames());
        assertEquals(Arrays.asList("News", "Entertainment", "Kids"), homeRowNames());
    }

    @Test
    public void unconfirmedDeviceIsSentToThePinScreen() throws Exception {
        register("me@example.com");

        startHome();

        assertEquals(PinCodeVerifyActivity.class, host.current().getClass());
        assertFalse(host.current().getIntent().getBooleanExtra("KeepState", true));
    }

    @Test
    public void errorReplyIsShown() throws Exception {
        registerAndConfirm("me@example.com");

        // Confirmed but unpaid: the server's refusal text is shown and progress is cleared.
        startHome();

        assertTrue(host.screen().contains("Device has no app access"));
        assertFalse(progressShowing());
    }

    @Test
    public void emptyMenusAskToFinishTheSetup() throws Exception {
        // With no menus from the server, the first start shows one setup message. The screen is
        // then finished and settled, and a second start, now with a saved order naming only Live
        // TV, must show the empty menu message instead.
        openHomeWithMenus();
        assertTrue(host.screen().contains("Empty data. Please finish your setup."));
        assertFalse(progressShowing());
        host.current().finish();
        host.settle();

        SharePrefUtil.saveString(host.app, "Menu_Array", "[{\"name\":\"Live TV\",\"imageUrl\":\"\"}]");
        startHome();
        assertTrue(host.screen().contains("Empty menu data. Please finish your setup"));
        assertFalse(progressShowing());
    }

    @Test
    public void networkFailureIsShown() {
        // Both the home data request and the RSS request fail, and each reports its own error.
        server.stop();
        server = null;

        startHome();

        assertTrue(host.screen().contains("Get home data network error."));
        assertTrue(host.screen().contains("Getting RSS Feed failed. Network error."));
        assertFalse(progressShowing());
    }

    // ---- J2: switch menus ----

    private void install(String packageName, String label, int flags) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = packageName;
        installed.applicationInfo.nonLocalizedLabel = label;
        installed.applicationInfo.flags = flags;
        shadowOf(host.app.getPackageManager()).installPackage(installed);
    }

    @Test
    public void menusLoadTheirRowsAndActiveMenusOpenTheGuideAndTheDeviceApps() throws Exception {
        // One user app and one system app are installed; the device apps screen must list only the
        // user app.
        install("org.example.paint", "Paint", 0);
        install("org.example.systemclock", "System Clock", ApplicationInfo.FLAG_SYSTEM);
        openHomeWithIptvTrial();

        clickHomeMenu("Movies");
        assertEquals(Arrays.asList("Latest", "Top Rated", "Drama"), homeRowNames());
        assertEquals("Movies", BoxXApp.getmInstance().getActive_Menu());

        // The first click on Live TV only switches back to its rows. A click on the menu already
        // active opens its screen, here LiveTVActivity with the menu name as an extra.
        clickHomeMenu("Live TV");
        assertEquals(Arrays.asList("News", "Entertainment", "Kids"), homeRowNames());
        clickHomeMenu("Live TV");
        assertEquals(LiveTVActivity.class, host.current().getClass());
        assertEquals("Live TV", host.current().getIntent().getStringExtra("MenuName"));
        // finish followed by settle returns to home, so the next menu click reaches it.
        host.current().finish();
        host.settle();

        clickHomeMenu("Apps");
        assertEquals(Arrays.asList("Popular Apps"), homeRowNames());
        clickHomeMenu("Apps");
        assertEquals(DeviceAppsActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("Paint"));
        assertFalse(host.screen().contains("System Clock"));
        host.current().finish();
        host.settle();

        // With the server gone, Movies still shows its rows, so they must come from the data
        // loaded on the earlier switch.
        server.stop();
        server = null;
        clickHomeMenu("Movies");
        assertEquals(Arrays.asList("Latest", "Top Rated", "Drama"), homeRowNames());
    }

    // ---- J3: background refresh of the guide and the title index ----

    /** The title of the programme the server's guide has on now for this channel. */
    private String programmeNow(String tvgId) throws Exception {
        JSONArray data = new JSONObject(post(API.GET_EPG_PRO, "deviceid", DEVICE, "macaddress", "m")).getJSONArray("data");
        // The current UTC time and the guide's start and end times are compared as strings. A
        // programme matches when start <= now < end, which holds only if all three share one
        // fixed-width, sortable format.
        String now = Utils.getUTCTime();
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("tvg_id").equals(tvgId)) {
                JSONArray programs = data.getJSONObject(i).getJSONArray("programs");
                for (int k = 0; k < programs.length(); k++) {
                    JSONObject p = programs.getJSONObject(k);
                    if (p.getString("start_time").compareTo(now) <= 0 && now.compareTo(p.getString("end_time")) < 0) {
                        return p.getString("title");
                    }
                }
            }
        }
        // Fails the test instead of returning null when the guide has nothing on now for the
        // channel.
        throw new AssertionError("Nothing on now on " + tvgId);
    }

    @Test
    public void firstStartWritesTheGuideAndTitlesAndTilesShowWhatIsOnNow() throws Exception {
        openHomeWithIptvTrial();

        // After the first start, nine titles are expected in the local database and both refresh
        // times are stored.
        assertEquals(9, new DatabaseHelper(host.app).getMovieSerieData().size());
        assertTrue(SharePrefUtil.getLong(host.app, "EPGUpdatedTime", 0) > 0);
        assertTrue(SharePrefUtil.getLong(host.app, "MediaUpdatedTime", 0) > 0);
        assertEquals(programmeNow("harbornews.us"), textIn(homeTile("News", 0), "txt_pro_name"));
        assertEquals(programmeNow("comedyvault.us"), textIn(homeTile("Entertainment", 0), "txt_pro_name"));
        // The channel of the second Entertainment tile has nothing on now, so that tile shows the
        // fallback text.
        assertEquals("No guide data", textIn(homeTile("Entertainment", 1), "txt_pro_name"));
    }

    @Test
    public void refreshesRunWhenTheirPeriodsAreUp() throws Exception {
        long now = new Date().getTime();
        // The stored times put the guide refresh, with its six-hour period, due ten minutes from
        // now (now - 6h + 10min). They put the title index refresh, with its 24-hour period, due
        // in thirty minutes.
        SharePrefUtil.saveLong(host.app, "EPGUpdatedTime", now - 6 * HOUR + 10 * 60000);
        SharePrefUtil.saveLong(host.app, "MediaUpdatedTime", now - 24 * HOUR + 30 * 60000);
        openHomeWithIptvTrial();
        // Neither refresh is due at start, so the first News tile shows no guide data.
        assertEquals("No guide data", textIn(homeTile("News", 0), "txt_pro_name"));

        // After ten minutes only the guide refresh has run and the database is still empty; twenty
        // more minutes (thirty in all) bring in the nine titles.
        host.waitFor(10 * 60);
        assertEquals(programmeNow("harbornews.us"), textIn(homeTile("News", 0), "txt_pro_name"));
        assertEquals(0, new DatabaseHelper(host.app).getMovieSerieData().size());

        host.waitFor(20 * 60);
        assertEquals(9, new DatabaseHelper(host.app).getMovieSerieData().size());
    }

    @Test
    public void guideRefreshThatCannotReachTheServerSaysSoAndLetsGo() throws Exception {
        // The guide refresh falls due in ten minutes. The server is stopped after switching to
        // Movies, so the refresh fails while a non-live menu is showing.
        SharePrefUtil.saveLong(host.app, "EPGUpdatedTime", new Date().getTime() - 6 * HOUR + 10 * 60000);
        openHomeWithIptvTrial();
        clickHomeMenu("Movies");
        server.stop();
        server = null;

        host.waitFor(10 * 60);
        assertTrue(host.screen().contains("EPG program getting network error."));
        assertFalse(progressShowing());

        // After the error is closed, the Live TV rows still load and no progress remains, so the
        // failed refresh leaves nothing pending.
        host.click("btn_ok");
        clickHomeMenu("Live TV");
        assertEquals(Arrays.asList("News", "Entertainment", "Kids"), homeRowNames());
        assertFalse(progressShowing());
    }

    // ---- J4: search ----

    private void search(String text) {
        View panel = host.find("layout_search");
        host.type("edt_search", text);
        click(panel, "imgBtn_search");
    }

    @Test
    public void searchFindsTitlesAndOpensTheDetailOrTheResultList() throws Exception {
        openHomeWithIptvTrial();
        click(homeRow(0), "imgBtn_search");
        assertEquals(View.VISIBLE, host.find("layout_search").getVisibility());

        // No match gives an alert. A single match (Copper) opens its detail screen directly, and
        // several matches (Harbor, three results) open the result list.
        search("zzz");
        assertTrue(host.screen().contains("No Search Result. Please try again."));
        host.click("btn_ok");

        search("Copper");
        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertEquals("Series", host.current().getIntent().getStringExtra("Type"));
        // The detail extra must carry the indexed title fields, with the image path prefixed by
        // API.MOVIES_IMAGE_HOSTING_URL.
        MovieItemModel serie = movieExtra();
        assertEquals(201, serie.getId());
        assertEquals("Copper Valley", serie.getTitle());
        assertEquals("660201", serie.getTmdbid());
        assertEquals("2016-03-01", serie.getReleaseDate());
        assertEquals(API.MOVIES_IMAGE_HOSTING_URL + "/copper_valley.png", serie.getImage_path());
        host.current().finish();
        host.settle();

        search("Harbor");
        assertEquals(SearchResultActivity.class, host.current().getClass());
        assertEquals("Harbor", host.current().getIntent().getStringExtra("SearchTitle"));
        List<MediaModel> results = new Gson().fromJson(host.current().getIntent().getStringExtra("ResultArray"),
                new TypeToken<List<MediaModel>>() { }.getType());
        assertEquals(3, results.size());
    }

    @Test
    public void searchButtonBeforeTypingListsTheTitlesShown() throws Exception {
        openHomeWithIptvTrial();
        click(homeRow(0), "imgBtn_search");

        // Pressing the panel's search button with nothing typed lists all nine indexed titles.
        click(host.find("layout_search"), "imgBtn_search");

        assertEquals(SearchResultActivity.class, host.current().getClass());
        List<MediaModel> results = new Gson().fromJson(host.current().getIntent().getStringExtra("ResultArray"),
                new TypeToken<List<MediaModel>>() { }.getType());
        assertEquals(9, results.size());
    }

    // ---- J5: settings ----

    @Test
    public void settingsSetTheClockOpenSystemSettingsAndOfferVpn() throws Exception {
        // An empty VPN user name is expected to keep btn_cancel_vpn hidden.
        BoxXApp.setVPN_UserName("");
        openHomeWithIptvTrial();
        click(homeRow(0), "imgBtn_setting");
        assertEquals(View.VISIBLE, host.find("layout_settings").getVisibility());
        assertEquals(View.GONE, host.find("btn_cancel_vpn").getVisibility());

        // Choosing the 12-hour clock stores Constant.HOURS_12 under ClockType and sets the header
        // clock's 12-hour format.
        host.click("hours12");
        assertEquals(Constant.HOURS_12, SharePrefUtil.getString(host.app, "ClockType", ""));
        assertEquals(Constant.HOURS_FORMAT_12, ((TextClock) homeRow(0).findViewById(host.app.getResources()
                .getIdentifier("txt_clock", "id", host.app.getPackageName()))).getFormat12Hour());

        host.click("btn_application");
        host.click("btn_wifi_settings");
        host.click("btn_system_settings");
        // Each system settings button sends one intent outside the app, and host.outside records
        // them in click order.
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, host.outside.get(0).getAction());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, host.outside.get(1).getAction());
        assertEquals(Settings.ACTION_SETTINGS, host.outside.get(2).getAction());

        host.click("view_settings_vpn");
        assertEquals(VPNAccessPaymentActivity.class, host.current().getClass());
        assertEquals("Settings", host.current().getIntent().getStringExtra("VPN"));
    }

    @Test
    public void twelveHourClockIsKeptOnADeviceSetToTwentyFourHours() throws Exception {
        // The device is set to 24-hour time, yet after choosing the 12-hour clock the header must
        // show a time such as 07:45 PM.
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
        openHomeWithIptvTrial();
        click(homeRow(0), "imgBtn_setting");

        host.click("hours12");

        String shown = ((TextClock) viewIn(homeRow(0), "txt_clock")).getText().toString();
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d [AaPp][Mm]"));
    }

    @Test
    public void cancellingTheAppPlanEndsAccessAndClosesTheApp() throws Exception {
        openHomeWithIptvTrial();
        click(homeRow(0), "imgBtn_setting");

        host.click("btn_cancel_app");
        assertTrue(host.screen().contains("Press OK to cancel app plan."));
        Activity home = host.current();
        // Confirming cancels the plan on the server and closes home. Right after the click the
        // activity may only be finishing; after settle it must be destroyed.
        host.click("btn_ok");

        assertTrue(home.isFinishing() || home.isDestroyed());
        assertTrue(post(API.CHECK_DEVICE_ID, "deviceid", DEVICE, "macaddress", "m").contains("user needs to pay"));
        host.settle();
        assertTrue(home.isDestroyed());
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so a false
        // result shows that no SupportApp receiver is left registered.
        assertFalse("the closed home screen still receives", LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("SupportApp")));
    }

    // ---- J7: row tiles ----

    private View playerOf(View tile) {
        return viewIn(tile, "live_player_view");
    }

    @Test
    public void liveTileHeldForThreeSecondsPlaysItsChannelsPreview() throws Exception {
        openHomeWithIptvTrial();
        View harborNews = homeTile("News", 0);

        harborNews.performClick();
        host.waitFor(2);
        assertEquals(View.GONE, playerOf(harborNews).getVisibility());
        host.waitFor(1);
        assertEquals(View.VISIBLE, playerOf(harborNews).getVisibility());

        // The third Entertainment tile must show no preview even after three seconds.
        View retroReels = homeTile("Entertainment", 2);
        retroReels.performClick();
        host.waitFor(3);
        assertEquals(View.GONE, playerOf(retroReels).getVisibility());
    }

    @Test
    public void secondLiveTileTappedWithinThreeSecondsCancelsTheFirstPreview() throws Exception {
        openHomeWithIptvTrial();
        View harborNews = homeTile("News", 0);
        View worldDesk = homeTile("News", 1);

        // A second tile clicked at one second takes over: three seconds later only World Desk is
        // playing.
        harborNews.performClick();
        host.waitFor(1);
        worldDesk.performClick();
        host.waitFor(3);

        assertEquals(View.GONE, playerOf(harborNews).getVisibility());
        assertEquals(View.VISIBLE, playerOf(worldDesk).getVisibility());
    }

    @Test
    public void liveTileLeftWhileItsChannelIsAskedForStartsNoPreview() throws Exception {
        openHomeWithIptvTrial();
        View harborNews = homeTile("News", 0);
        View worldDesk = homeTile("News", 1);

        harborNews.performClick();
        // Only the main looper is idled for the delay, so the preview's channel request is still
        // outstanding when another tile is clicked. Once it completes, the tile that was left must
        // stay hidden.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        worldDesk.performClick();
        host.settle();

        assertEquals(View.GONE, playerOf(harborNews).getVisibility());
    }

    @Test
    public void previewShowsAgainInTheViewItWasStoppedIn() {
        // Plays a stream into a bare PlayerView and stops it, which hides the view; playing again
        // into the same view must show it again.
        PlayerView view = new PlayerView(host.app, null);
        ExoPlayerManager player = new ExoPlayerManager(host.app);
        player.initPlayerWith(API.BASE_URL + "stream/harbornews.m3u8", view);
        player.stopVideoPlayer();
        assertEquals(View.GONE, view.getVisibility());

        player.initPlayerWith(API.BASE_URL + "stream/harbornews.m3u8", view);

        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void anotherRoundOfTilesIsAnnouncedAsInserted() throws Exception {
        openHomeWithIptvTrial();
        RecyclerView news = viewIn(homeRow(2), "item_content_recyclerView");
        final List<String> told = new ArrayList<>();
        news.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                told.add("changed " + positionStart + "+" + itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told.add("inserted " + positionStart + "+" + itemCount);
            }
        });

        ((HomeContentItemAdapter) news.getAdapter()).insertContent();
        host.settle();

        // insertContent must be announced as one insert of three items at position 6 with no
        // change notice, and the first new tile must repeat tile 0.
        assertEquals(Arrays.asList("inserted 6+3"), told);
        assertEquals(textIn(itemInView(news, 0), "txt_pro_name"), textIn(itemInView(news, 6), "txt_pro_name"));
    }

    @Test
    public void rowsRebuiltByMenuSwitchesLeaveNoTileReceiversBehind() throws Exception {
        openHomeWithIptvTrial();
        // Receiver counts are taken before and after two menu switches. They must match, and
        // menu_has_focus must count the same as content_has_focus, so rows that are torn down
        // leave no receivers registered.
        int shown = receivers("content_has_focus");
        assertTrue(shown > 0);

        clickHomeMenu("Movies");
        clickHomeMenu("Live TV");

        assertEquals(shown, receivers("content_has_focus"));
        assertEquals(shown, receivers("menu_has_focus"));
    }

    /**
     * Runs under the TV application class, where tiles register Focus_State receivers; that count
     * must also stay the same after the switches.
     */
    @Test
    @Config(application = AppHost.TvApp.class)
    public void onTvRowsRebuiltByMenuSwitchesLeaveNoFocusReceiversBehind() throws Exception {
        openHomeWithIptvTrial();
        int shown = receivers("Focus_State");
        assertTrue(shown > 0);

        clickHomeMenu("Movies");
        clickHomeMenu("Live TV");

        assertEquals(shown, receivers("Focus_State"));
    }

    @Test
    public void webButtonsAndMovieTilesOpenTheirScreens() throws Exception {
        openHomeWithIptvTrial();
        // Buttons and links are paired by index; each button must open WebSiteActivity loading its
        // link, and back returns home before the next button is tried.
        String[] buttons = {"imgBtn_help", "imgBtn_news", "imgBtn_extra", "imgBtn_market", "imgBtn_cancel"};
        String[] links = {API.helpLink, API.newsLink, API.ExtraLink, API.marketLink, API.cancelLink};
        for (int i = 0; i < buttons.length; i++) {
            click(homeRow(0), buttons[i]);
            assertEquals(WebSiteActivity.class, host.current().getClass());
            assertEquals(links[i], shadowOf((WebView) host.find("webView")).getLastLoadedUrl());
            host.back();
        }

        clickHomeMenu("Movies");
        View nightHarbor = homeTile("Latest", 0);
        nightHarbor.performClick();
        nightHarbor.performClick();
        host.settle();

        assertEquals(MoviesDetailActivity.class, host.current().getClass());
        assertEquals("Movies", host.current().getIntent().getStringExtra("Type"));
        assertEquals(101, movieExtra().getId());
        assertEquals("Night Harbor (2019)", movieExtra().getTitle());
    }

    /**
     * Settles after sending because LocalBroadcastManager.sendBroadcast delivers later, on the
     * main looper.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent);
        host.settle();
    }

    @Test
    public void detailScreenBroadcastsUpdateFavouritesWatchingAndRecommendedRows() throws Exception {
        openHomeWithIptvTrial();
        clickHomeMenu("Movies");
        MovieItemModel movie = new MovieItemModel();
        movie.setId(103);
        movie.setTitle("Paper Comets (2017)");
        String json = new Gson().toJson(movie);

        // Adding a favourite appends a Favourites row, and ReloadMovie with no favourite state
        // adds Watching. Removing the favourite then drops Favourites while Watching stays.
        broadcast(new Intent("FavoriteState").putExtra("Type", "Movies").putExtra("Favorite", "Added").putExtra("Movie", json));
        assertEquals(Arrays.asList("Latest", "Top Rated", "Drama", "Favourites"), homeRowNames());
        assertEquals(103, BoxXApp.getArray_favorite_movie().get(0).getId());

        broadcast(new Intent("ReloadMovie").putExtra("Type", "Movies").putExtra("Favorite", "").putExtra("Movie", json));
        assertEquals(Arrays.asList("Latest", "Top Rated", "Drama", "Favourites", "Watching"), homeRowNames());

        broadcast(new Intent("FavoriteState").putExtra("Type", "Movies").putExtra("Favorite", "Removed").putExtra("Movie", json));
        assertEquals(Arrays.asList("Latest", "Top Rated", "Drama", "Watching"), homeRowNames());

        clickHomeMenu("Live TV");
        // Under Live TV, ReloadLive with a channel JSON appends a Recommended row.
        broadcast(new Intent("ReloadLive").putExtra("Type", "Live TV")
                .putExtra("Channel", "{\"id\":21,\"tvgid\":\"comedyvault.us\",\"channel_name\":\"Comedy Vault\"}"));
        assertEquals(Arrays.asList("News", "Entertainment", "Kids", "Recommended"), homeRowNames());
        assertFalse(progressShowing());
    }

    @Test
    public void loadedMenusAndDetailBroadcastsRebuildTheRowsOnTheUiThread() throws Exception {
        openHomeWithIptvTrial();
        clickHomeMenu("Apps");
        RecyclerView rows = viewIn(host.current().getWindow().getDecorView(), "home_recyclerview");
        // The row count includes the header and menu rows, so Apps' single row gives 3.
        assertEquals(3, rows.getAdapter().getItemCount());

        // Nothing else runs on the main thread between the click and the count.
        RecyclerView menus = viewIn(homeRow(1), "home_item_recycler");
        itemInView(menus, 0).performClick();
        // The count is read before any settle, so the switch must change the adapter in the click
        // itself: Live TV's three rows plus two gives 5.
        assertEquals(5, rows.getAdapter().getItemCount());
        host.settle();
        assertEquals(Arrays.asList("News", "Entertainment", "Kids"), homeRowNames());

        clickHomeMenu("Movies");
        MovieItemModel movie = new MovieItemModel();
        movie.setId(103);
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent("FavoriteState")
                .putExtra("Type", "Movies").putExtra("Favorite", "Added").putExtra("Movie", new Gson().toJson(movie)));
        // sendBroadcastSync delivers on this thread, so each count is checked before any looper
        // work: Movies gives 5, Favourites makes it 6 and Watching 7.
        assertEquals(6, rows.getAdapter().getItemCount());
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent("ReloadMovie")
                .putExtra("Type", "Movies").putExtra("Favorite", "").putExtra("Movie", new Gson().toJson(movie)));
        assertEquals(7, rows.getAdapter().getItemCount());
        host.settle();
        assertEquals(Arrays.asList("Latest", "Top Rated", "Drama", "Favourites", "Watching"), homeRowNames());
    }

    // ---- The menu the server opens first ----

    @Test
    public void firstMenuThatIsNotLiveKeepsItsRowsAfterTheGuideRefresh() throws Exception {
        // The server lists Movies first, so home opens on its rows, and the guide refresh that
        // follows must leave them in place.
        openHomeWithMenus("Movies", "Live TV");

        assertEquals(Arrays.asList("Latest", "Top Rated", "Drama"), homeRowNames());
        assertTrue(SharePrefUtil.getLong(host.app, "EPGUpdatedTime", 0) > 0);
        assertFalse(progressShowing());
    }

    @Test
    public void savedOrderWithANonLiveFirstMenuLoadsItAndClearsTheProgress() throws Exception {
        // The saved order sets the strip to Live TV then Movies, while the rows shown are those of
        // Movies, the server's first menu, with progress cleared.
        SharePrefUtil.saveString(host.app, "Menu_Array", "[{\"name\":\"Live TV\",\"imageUrl\":\"\"},{\"name\":\"Movies\",\"imageUrl\":\"\"}]");
        openHomeWithMenus("Movies", "Live TV");

        assertEquals(Arrays.asList("Live TV", "Movies"), menuNames());
        assertEquals(Arrays.asList("Latest", "Top Rated", "Drama"), homeRowNames());
        assertFalse(progressShowing());
    }

    @Test
    public void refreshedMenuIsShown() throws Exception {
        openHomeWithIptvTrial();
        // A reversed copy of the app's current menu list is handed to refreshMenu, and the strip
        // must show that new order.
        ArrayList<Object> menus = new ArrayList<>(BoxXApp.getmInstance().getArray_menu());
        Collections.reverse(menus);

        RecyclerView rows = viewIn(host.current().getWindow().getDecorView(), "home_recyclerview");
        ((HomeItemAdapter) rows.getAdapter()).refreshMenu(menus);
        host.settle();

        assertEquals(Arrays.asList("Kodi", "Apps", "Series", "Movies", "Live TV"), menuNames());
    }

    @Test
    public void columnItemsPassedBackInTheirOwnListStay() {
        // Setting a column's own list back on it must keep every item, including one added through
        // the getter.
        HomeColumnModel column = new HomeColumnModel();
        column.setCol_arraylist(new ArrayList<Object>(Arrays.asList("Harbor News", "World Desk")));
        ArrayList<Object> items = column.getCol_arraylist();
        items.add("Metro 24");

        column.setCol_arraylist(items);

        assertEquals(Arrays.asList("Harbor News", "World Desk", "Metro 24"), column.getCol_arraylist());
    }
}
