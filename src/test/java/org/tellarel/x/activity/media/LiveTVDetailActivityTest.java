/*
 * Robolectric tests for the Live TV player, opened from the guide or from a home tile. They check
 * the stream it plays, the now/next overlay, browsing with the channel arrows, the watch records
 * it leaves on the server, the fallback through stream types, and the redirects for access.
 * `watch` and `open` reach the player through the guide; `open` copes with both a first tap that
 * only selects and a first tap that already opens. Server-side effects are read back by posting
 * for the Live TV menu data and looking at its "Recommended" array. `player()` casts the top
 * activity, so it is only valid while the player is on top.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.API;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.activity.auth.PinCodeVerifyActivity;
import org.tellarel.x.activity.payment.IPTVAccessPaymentActivity;
import org.tellarel.x.db.DatabaseHelper;
import org.tellarel.x.model.ProgramModel;
import org.tellarel.x.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "w960dp-h1600dp")
public class LiveTVDetailActivityTest extends AppTestBase {

    /** Opens the Live TV guide on a group and taps a channel's first programme twice (phone). */
    private void watch(int group, int channel) {
        openGuide();
        clickChannelGroup(group);
        open(channel);
    }

    /** Taps a channel's programme on now in the guide: the first tap selects it, unless the guide
     *  selected it already, and a tap on the selected one opens the player. */
    private void open(int channel) {
        // Uses row channel + 1 because child 0 of the programs column is the timebar. Cell 0 is
        // the programme on now.
        View cell = ((ViewGroup) ((ViewGroup) host.find("layout_programs")).getChildAt(channel + 1)).getChildAt(0);
        cell.performClick();
        host.settle();
        // A second tap is only made while the guide is still on top, that is, when the first tap
        // only selected the cell.
        if (host.current() instanceof LiveTVActivity) {
            cell.performClick();
            host.settle();
        }
    }

    private LiveTVDetailActivity player() {
        return (LiveTVDetailActivity) host.current();
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    private String stream(String file) {
        // The expected stream URL is the API base plus the stream's file name.
        return API.BASE_URL + "files/streams/" + file;
    }

    // ---- J5: watch a channel ----

    @Test
    public void channelPlaysItsStreamAndTheOverlayShowsNowAndNext() throws Exception {
        openHome();
        takeIptvTrial();

        watch(0, 1);

        assertEquals(stream("world_desk.m3u8"), player().live_path);
        // `str_start_time` is filled once playback reaches READY. An empty value means it never
        // did.
        assertFalse("the player reached READY", player().str_start_time.isEmpty());
        List<ProgramModel> guide = new DatabaseHelper(host.app).getEPGDataWith("worlddesk.uk");
        assertEquals(View.VISIBLE, host.find("layout_live_overlay").getVisibility());
        assertEquals("World Desk", text("txt_channel_title"));
        assertEquals("Now: " + guide.get(0).getTitle(), text("txt_now_pro"));
        // Now and next are the first two stored guide entries for the channel.
        assertEquals("Next: " + guide.get(1).getTitle(), text("txt_next_pro"));
        assertEquals(Utils.convertTimeFormatToHHMM(guide.get(0).getStart_time(), guide.get(0).getEnd_time()), text("txt_current_pro_time"));
        assertEquals(Utils.convertTimeFormatToHHMM(guide.get(1).getStart_time(), guide.get(1).getEnd_time()), text("txt_next_pro_time"));
        assertEquals(host.screen(), 0, host.dialogs().size());

        host.waitFor(5);
        // After the wait, the overlay has hidden itself.
        assertEquals(View.GONE, host.find("layout_live_overlay").getVisibility());
    }

    // ---- J6: channel up and down ----

    @Test
    public void arrowsBrowseTheChannelsAndTheChannelViewSwitchesTheStream() throws Exception {
        openHome();
        takeIptvTrial();
        watch(0, 0);

        // Prev on the first channel stays on Harbor News, and three nexts stop at Metro 24, the
        // third and last channel. The arrows do not wrap at either end.
        host.click("imgBtn_prev_arrow");
        assertEquals("Harbor News", text("txt_channel_title"));
        host.click("imgBtn_next_arrow");
        host.click("imgBtn_next_arrow");
        host.click("imgBtn_next_arrow");
        assertEquals("Metro 24", text("txt_channel_title"));
        assertEquals("Now: " + new DatabaseHelper(host.app).getCurrentProTitle("metro24.us"), text("txt_now_pro"));
        host.click("imgBtn_prev_arrow");
        assertEquals("World Desk", text("txt_channel_title"));
        // The arrows only change the channel shown in the overlay; the stream stays Harbor News
        // until `view_channel` is clicked.
        assertEquals(stream("harbor_news.m3u8"), player().live_path);

        host.click("view_channel");
        assertEquals(stream("world_desk.m3u8"), player().live_path);
        // `play_channelID` follows the switch as well.
        assertEquals("12", player().play_channelID);
        assertEquals(host.screen(), 0, host.dialogs().size());
    }

    @Test
    public void switchStartsTheSessionAgainAndLeavingRecordsThePlayingChannelNotTheBrowsedOne() throws Exception {
        openHome();
        takeIptvTrial();
        watch(0, 0);
        String harborStart = player().str_start_time;
        // Waits over a second so that the new session's start time string differs. The lexical
        // compareTo below assumes these strings sort in time order.
        Thread.sleep(1100);

        host.click("imgBtn_next_arrow");
        host.click("view_channel");
        assertEquals(stream("world_desk.m3u8"), player().live_path);
        assertTrue(player().str_start_time + " after " + harborStart, player().str_start_time.compareTo(harborStart) > 0);

        // Browses on to Metro 24 without switching to it. The record made on leaving must still
        // name World Desk, the channel that is playing.
        host.click("imgBtn_next_arrow");
        assertEquals("Metro 24", text("txt_channel_title"));
        host.waitFor(5 * 60);
        host.back();
        host.back();

        JSONObject live = new JSONObject(post(API.GET_MENU_DATA_URL, "deviceid", DEVICE, "macaddress", "m", "menu", "Live TV"));
        assertEquals("World Desk", live.getJSONObject("ContentData").getJSONArray("Recommended")
                .getJSONObject(0).getString("channel_name"));
    }

    // ---- J7: leave the player ----

    private View item(RecyclerView list, int position) {
        // Scrolls first because findViewByPosition finds only items that are laid out.
        list.scrollToPosition(position);
        host.settle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The home screen's rows below the search and menu rows, by their names. */
    private List<View> homeRows(List<String> names) {
        RecyclerView rows = (RecyclerView) host.find("home_recyclerview");
        List<View> found = new ArrayList<>();
        // Starts at 2 to skip the search and menu rows. The names go in the same order as the
        // rows, so names.indexOf gives the matching index into the returned list.
        for (int i = 2; i < rows.getAdapter().getItemCount(); i++) {
            View row = item(rows, i);
            names.add(((TextView) row.findViewById(id("txt_content"))).getText().toString());
            found.add(row);
        }
        return found;
    }

    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    @Test
    public void leavingAHomeTilesChannelAfterFiveMinutesRecordsItAndHomeRecommendsIt() throws Exception {
        openHome();
        takeIptvTrial();
        List<String> names = new ArrayList<>();
        View entertainment = homeRows(names).get(names.indexOf("Entertainment"));
        View comedyVault = item((RecyclerView) entertainment.findViewById(id("item_content_recyclerView")), 0);
        // Two clicks: the first selects the tile and the second opens it, here in "Content" mode.
        comedyVault.performClick();
        comedyVault.performClick();
        host.settle();
        assertEquals("Content", host.current().getIntent().getStringExtra("Mode"));
        assertEquals(stream("comedy_vault.m3u8"), player().live_path);
        host.waitFor(5 * 60);

        // The first back keeps the player on top; only the second leaves it.
        host.back();
        assertEquals(LiveTVDetailActivity.class, host.current().getClass());
        host.back();

        assertEquals(HomeActivity.class, host.current().getClass());
        JSONObject live = new JSONObject(post(API.GET_MENU_DATA_URL, "deviceid", DEVICE, "macaddress", "m", "menu", "Live TV"));
        assertEquals("Comedy Vault", live.getJSONObject("ContentData").getJSONArray("Recommended")
                .getJSONObject(0).getString("channel_name"));
        names.clear();
        // After a five-minute watch, the home screen gains a Recommended row whose first tile
        // shows Comedy Vault's programme on now.
        View recommended = homeRows(names).get(names.indexOf("Recommended"));
        View tile = item((RecyclerView) recommended.findViewById(id("item_content_recyclerView")), 0);
        assertEquals(new DatabaseHelper(host.app).getCurrentProTitle("comedyvault.us"),
                ((TextView) tile.findViewById(id("txt_pro_name"))).getText().toString());
    }

    @Test
    public void leavingBeforeFiveMinutesRecordsNothing() throws Exception {
        openHome();
        takeIptvTrial();
        watch(0, 1);
        // Four minutes is under the recording threshold, so Recommended stays empty.
        host.waitFor(4 * 60);

        host.back();
        host.back();

        assertEquals(LiveTVActivity.class, host.current().getClass());
        JSONObject live = new JSONObject(post(API.GET_MENU_DATA_URL, "deviceid", DEVICE, "macaddress", "m", "menu", "Live TV"));
        assertEquals(0, live.getJSONObject("ContentData").getJSONArray("Recommended").length());
    }

    // ---- A stream the player cannot open ----

    @Test
    public void streamThatNoTypeOpensFallsBackThroughEachTypeThenSaysSo() throws Exception {
        openHome();
        takeIptvTrial();

        watch(1, 2);

        assertEquals(stream("retro_reels_offline.m3u8"), player().live_path);
        // Each stream type is taken from the list in turn until the list is empty. DASH is the
        // last one tried, as the full order checked below shows.
        assertEquals(C.TYPE_DASH, player().current_media_type);
        assertTrue(player().array_media_types.isEmpty());
        assertTrue(player().str_start_time.isEmpty());
        assertTrue(host.screen().contains("Sorry, it looks like this isn't working right now. Try again later or contact your media provider."));

        host.click("btn_ok");
        assertEquals(LiveTVActivity.class, host.current().getClass());
    }

    @Test
    public void channelChosenAfterAFailedStreamGetsEveryStreamTypeAgain() throws Exception {
        openHome();
        takeIptvTrial();
        watch(1, 2);
        assertTrue(player().array_media_types.isEmpty());

        // BACK dismisses the error dialog and keeps the player open. Two prevs then go from Retro
        // Reels, index 2, to Comedy Vault, index 0.
        host.key("BACK");
        assertEquals(0, host.dialogs().size());
        host.click("imgBtn_prev_arrow");
        host.click("imgBtn_prev_arrow");
        host.click("view_channel");

        assertEquals(stream("comedy_vault.m3u8"), player().live_path);
        // Switching channel restores the full list of stream types in its starting order.
        assertEquals(Arrays.asList(C.TYPE_OTHER, C.TYPE_HLS, C.TYPE_SS, C.TYPE_DASH), player().array_media_types);
        assertEquals(host.screen(), 0, host.dialogs().size());
    }

    // ---- What the server answers a device that may not watch ----

    @Test
    public void deviceWithoutTrialIsOfferedItAndOnceTheTrialEndsMustPay() throws Exception {
        openHome();

        // With no trial taken, opening a channel leads to the plans screen in trial mode. Option 5
        // followed by Next takes the trial and returns to the guide.
        watch(0, 0);
        assertEquals(IPTVAccessPaymentActivity.class, host.current().getClass());
        assertEquals("trial", host.current().getIntent().getStringExtra("Type"));
        host.click("radioButton_option5");
        host.click("btn_next");
        assertEquals(LiveTVActivity.class, host.current().getClass());

        open(0);
        assertEquals(LiveTVDetailActivity.class, host.current().getClass());
        assertEquals(stream("harbor_news.m3u8"), player().live_path);
        host.current().finish();
        host.settle();

        // Once the trial ends, the same tap leads to the plans screen with the must-pay type.
        server.endTrial(DEVICE);
        open(0);
        assertEquals(IPTVAccessPaymentActivity.class, host.current().getClass());
        assertEquals("Client must pay first", host.current().getIntent().getStringExtra("Type"));
    }

    @Test
    public void deviceThatIsNoLongerConfirmedIsSentToThePinScreen() throws Exception {
        openHome();
        takeIptvTrial();
        openGuide();
        // The device is removed after the guide has loaded, so the check that fails is the one
        // made when the player opens.
        post(API.REMOVE_DEVICE, "deviceid", DEVICE, "macaddress", "m");
        register("me@example.com");

        open(0);

        assertEquals(PinCodeVerifyActivity.class, host.current().getClass());
        assertTrue(host.current().getIntent().getBooleanExtra("KeepState", false));
    }
}
