/*
 * Robolectric tests that drive the Live TV guide through the shared test base and check its
 * channel grid, its programme details panel and its error messages. The helpers read the guide's
 * two columns, `layout_channels` and `layout_programs`. In each column, child 0 is a header row:
 * the day header in the channels column and the timebar in the programs column. Channel n is
 * therefore child n + 1. Expected titles are read back from the local `DatabaseHelper` EPG store,
 * so the assertions follow whatever programmes the stored guide holds rather than fixed strings.
 * Where network loss is needed, a test stops the shared `server` and nulls the field.
 */
package org.tellarel.x.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.tellarel.x.API;
import org.tellarel.x.AppHost;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.activity.auth.PinCodeVerifyActivity;
import org.tellarel.x.db.DatabaseHelper;
import org.tellarel.x.model.ProgramModel;
import org.tellarel.x.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The default screen is wide. The midnight test overrides it with a narrow width so that the grid
 * can scroll.
 */
@Config(qualifiers = "w960dp-h1600dp")
public class LiveTVActivityTest extends AppTestBase {

    /**
     * One minute in milliseconds, used to round the clock to half hours and to turn time spans
     * into minute counts.
     */
    private static final long MINUTE = 60000L;

    // ---- Reading the grid: row 0 of both columns is the day header / the timebar ----

    private ViewGroup column(String idName) {
        return (ViewGroup) host.find(idName);
    }

    private List<String> channelNames() {
        List<String> names = new ArrayList<>();
        ViewGroup channels = column("layout_channels");
        // Starts at 1 to skip the day header row. The first child of each channel row holds the
        // channel's name.
        for (int i = 1; i < channels.getChildCount(); i++) {
            names.add(((TextView) ((ViewGroup) channels.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    private TextView cell(int channel, int k) {
        // Adds one to skip the timebar row. Within a row, k = 0 is the programme on now and k = 1
        // the one after it.
        return (TextView) ((ViewGroup) column("layout_programs").getChildAt(channel + 1)).getChildAt(k);
    }

    private int cellCount(int channel) {
        return ((ViewGroup) column("layout_programs").getChildAt(channel + 1)).getChildCount();
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    private ProgramModel onNow(String tvgId) {
        // Takes the first EPG entry stored for the tvg id, which these tests treat as the
        // programme on now. The call throws if the channel has no stored guide data.
        return new DatabaseHelper(host.app).getEPGDataWith(tvgId).get(0);
    }

    private int minWidth() {
        // The pixel width of one minute of programme time. The time-arithmetic test checks every
        // cell width as a multiple of it.
        return (int) host.app.getResources().getDimension(R.dimen.min_width);
    }

    // ---- J1: the guide of a menu ----

    @Test
    public void guideShowsTheMenusGroupsTheFirstGroupsChannelsAndWhatIsOn() throws Exception {
        openHome();

        openGuide();

        assertEquals("Live TV", text("txt_live_tv"));
        // Checks that the three group names appear, in this order, in adjacent list items of the
        // screen dump.
        assertTrue(host.screen().contains("News\n  txt_item_live_list: Entertainment\n  txt_item_live_list: Kids"));
        assertEquals(Arrays.asList("Harbor News", "World Desk", "Metro 24"), channelNames());
        assertEquals(onNow("harbornews.us").getTitle(), cell(0, 0).getText().toString());
        assertEquals(onNow("worlddesk.uk").getTitle(), cell(1, 0).getText().toString());
        assertEquals(onNow("metro24.us").getTitle(), cell(2, 0).getText().toString());
        ProgramModel now = onNow("harbornews.us");
        assertEquals(now.getTitle(), text("txt_pro_title"));
        assertEquals(now.getDescription(), text("txt_pro_description"));
        assertEquals(Utils.convertTimeWith(now.getStart_time(), now.getEnd_time()), text("txt_pro_time"));
        // The screen dump is the assertion message, so a failure shows what was on screen.
        assertEquals(host.screen(), 0, host.dialogs().size());
    }

    // ---- J2: switch the channel group ----

    @Test
    public void groupsLoadTheirChannelsOnceAndChannelsWithoutGuideShowNoData() throws Exception {
        openHome();
        openGuide();

        clickChannelGroup(1);
        assertEquals(Arrays.asList("Comedy Vault", "Local Access", "Retro Reels"), channelNames());
        assertEquals(onNow("comedyvault.us").getTitle(), cell(0, 0).getText().toString());
        // A channel without guide data still gets 24 cells, and the last of them reads "No EPG
        // data".
        assertEquals(24, cellCount(1));
        assertEquals("No EPG data", cell(1, 23).getText().toString());

        // With the server gone, any request made when switching back would fail. Seeing group 0's
        // channels again shows they were kept from the first load rather than fetched again.
        server.stop();
        server = null;
        clickChannelGroup(0);
        assertEquals(Arrays.asList("Harbor News", "World Desk", "Metro 24"), channelNames());
        assertEquals(host.screen(), 0, host.dialogs().size());
    }

    private boolean groupIsBold(RecyclerView groups, int position) {
        TextView name = viewIn(groups.getLayoutManager().findViewByPosition(position), "txt_item_live_list");
        // A null typeface counts as not bold.
        return name.getTypeface() != null && name.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void clickedGroupAloneStaysBoldWhenTheGroupsAreBoundAgain() throws Exception {
        openHome();
        openGuide();
        RecyclerView groups = (RecyclerView) host.find("recycler_live_tv");

        clickChannelGroup(1);
        // Forces every group item to bind again. Only the clicked group should come back bold, so
        // the bold state must survive the rebind and not live only in the old views.
        groups.getAdapter().notifyDataSetChanged();
        host.settle();

        assertEquals(Arrays.asList(false, true, false),
                Arrays.asList(groupIsBold(groups, 0), groupIsBold(groups, 1), groupIsBold(groups, 2)));
    }

    // ---- J3 and J4: a programme's details, then its channel in the player ----

    @Test
    public void tapShowsAProgrammesDetailsAndASecondTapOpensItsChannel() throws Exception {
        openHome();
        takeIptvTrial();
        openGuide();
        // Index 1 of the stored guide is the programme after the one on now; it is the same
        // programme as cell(1, 1).
        ProgramModel next = new DatabaseHelper(host.app).getEPGDataWith("worlddesk.uk").get(1);

        // The first tap only fills the details panel, and the guide stays on top.
        cell(1, 1).performClick();
        host.settle();
        assertEquals(next.getTitle(), text("txt_pro_title"));
        assertEquals(next.getDescription(), text("txt_pro_description"));
        assertEquals(Utils.convertTimeWith(next.getStart_time(), next.getEnd_time()), text("txt_pro_time"));
        assertEquals(LiveTVActivity.class, host.current().getClass());

        // A second tap on the already selected cell opens the player. The channel index it passes,
        // 1, is the row index within the current group.
        cell(1, 1).performClick();
        host.settle();
        assertEquals(LiveTVDetailActivity.class, host.current().getClass());
        Intent opened = host.current().getIntent();
        assertEquals("Live TV", opened.getStringExtra("Type"));
        assertEquals(1, opened.getIntExtra("ChannelIndex", -1));
        assertEquals("EPG", opened.getStringExtra("Mode"));
        assertEquals("World Desk", BoxXApp.getArray_live_channel().get(1).getName());

        // Two backs return to the guide. The panel then shows World Desk's programme on now, not
        // the next one that was tapped.
        host.back();
        host.back();
        assertEquals(LiveTVActivity.class, host.current().getClass());
        assertEquals(onNow("worlddesk.uk").getTitle(), text("txt_pro_title"));
    }

    /**
     * Under the TV application, focus takes the place of the first tap, so a single click then
     * opens the player.
     */
    @Test
    @Config(application = AppHost.TvApp.class)
    public void onTvFocusShowsAProgrammesDetailsAndAClickOpensItsChannel() throws Exception {
        openHome();
        takeIptvTrial();
        openGuide();
        ProgramModel next = new DatabaseHelper(host.app).getEPGDataWith("metro24.us").get(1);

        cell(2, 1).requestFocus();
        host.settle();

        assertEquals(next.getTitle(), text("txt_pro_title"));
        assertEquals(Utils.convertTimeWith(next.getStart_time(), next.getEnd_time()), text("txt_pro_time"));
        cell(2, 1).performClick();
        host.settle();
        assertEquals(LiveTVDetailActivity.class, host.current().getClass());
        assertEquals(2, host.current().getIntent().getIntExtra("ChannelIndex", -1));
    }

    // ---- The grid's time arithmetic ----

    @Test
    public void timebarAndProgrammeCellsShareTheClockAndRowsSpanADay() throws Exception {
        openHome();
        openGuide();
        // The test's clock is read after the guide is built. The half-hour rounding below only
        // matches the guide's if no half-hour boundary passes in between.
        long now = new Date().getTime();
        ViewGroup timebar = (ViewGroup) column("layout_programs").getChildAt(0);
        int halfHour = (int) host.app.getResources().getDimension(R.dimen.half_hour_width);

        // The lead cell reaches the next half hour, where the first label and World Desk's
        // half-hour programmes change.
        long nextHalfHour = (now / (30 * MINUTE) + 1) * 30 * MINUTE;
        // Child 0 is the lead cell. Each label from child 1 on is half an hour wide.
        assertEquals(25, timebar.getChildCount());
        // For example, at 10:17 the division rounds down to 10:00, the +1 gives 10:30, and the
        // label reads "10.30 AM".
        assertEquals(new SimpleDateFormat("hh.mm a").format(new Date(nextHalfHour)),
                ((TextView) timebar.getChildAt(1)).getText().toString());
        assertEquals(halfHour, timebar.getChildAt(1).getLayoutParams().width);
        // Half an hour must equal 30 minute widths, or the labels would drift away from the
        // programme cells.
        assertEquals(30 * minWidth(), halfHour);
        // World Desk's first cell ends at the next half hour, just as the lead cell does, so the
        // two share a width.
        assertEquals(timebar.getChildAt(0).getLayoutParams().width, cell(1, 0).getLayoutParams().width);
        assertEquals(halfHour, cell(1, 1).getLayoutParams().width);

        // Each guided row runs from now to the same time tomorrow (to the minute).
        for (int channel = 0; channel < 3; channel++) {
            // Adds up the widths of every cell in one channel's row.
            int width = 0;
            for (int k = 0; k < cellCount(channel); k++) {
                width += cell(channel, k).getLayoutParams().width;
            }
            // One minute may be lost to truncation, so both 1440 and 1439 minute widths pass. With
            // minWidth = 2, that is 2880 or 2878 pixels.
            assertTrue(channel + ": " + width, width == 24 * 60 * minWidth() || width == (24 * 60 - 1) * minWidth());
        }
    }

    /** On a narrow phone the grid scrolls all the way to the end of the day it shows. */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void dayHeaderTurnsToTomorrowPastMidnight() throws Exception {
        openHome();
        openGuide();
        // Builds the next local midnight by moving to tomorrow and zeroing the hour, minute,
        // second and millisecond.
        Calendar midnight = Calendar.getInstance();
        long now = midnight.getTimeInMillis();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Pixels from now to midnight, with the minutes truncated. For example, at 22:30 this is
        // 90 * minWidth.
        int offset = (int) ((midnight.getTimeInMillis() - now) / MINUTE) * minWidth();
        HorizontalScrollView grid = (HorizontalScrollView) host.find("horizon_scroll_epg");
        // Scrolls two minutes past midnight. If the view clamps the scroll, the assumption skips
        // the test instead of failing it.
        grid.scrollTo(offset + 2 * minWidth(), 0);
        assumeTrue("midnight is past the end of the scroll", grid.getScrollX() == offset + 2 * minWidth());

        // The day header is checked after a tap, while the grid sits past midnight.
        cell(0, 1).performClick();
        host.settle();
        assertEquals("Tomorrow", dayHeader());

        // Math.max keeps the scroll from going negative when midnight is less than two minutes
        // ahead.
        grid.scrollTo(Math.max(0, offset - 2 * minWidth()), 0);
        cell(0, 2).performClick();
        host.settle();
        assertEquals("Today", dayHeader());
    }

    private String dayHeader() {
        // Child 0 of the channels column is the header row, and its first child holds the day
        // text.
        return ((TextView) ((ViewGroup) column("layout_channels").getChildAt(0)).getChildAt(0)).getText().toString();
    }

    // ---- Errors ----

    @Test
    public void menuWithoutGroupsSaysSo() throws Exception {
        openHome();

        // Starts the guide directly for a menu whose channel groups come back empty.
        host.start(new Intent(host.app, LiveTVActivity.class).putExtra("MenuName", "Sports"), -1);

        assertTrue(host.screen().contains("Sports Channel Data is empty."));
    }

    @Test
    public void deviceThatIsNoLongerConfirmedIsSentToThePinScreen() throws Exception {
        openHome();
        // Removes the device on the server and registers it again, so the guide finds it
        // unconfirmed.
        post(API.REMOVE_DEVICE, "deviceid", DEVICE, "macaddress", "m");
        register("me@example.com");

        openGuide();

        assertEquals(PinCodeVerifyActivity.class, host.current().getClass());
        // KeepState is set, and finishing the PIN screen returns to Home rather than to the guide.
        assertTrue(host.current().getIntent().getBooleanExtra("KeepState", false));
        host.current().finish();
        host.settle();
        assertEquals(HomeActivity.class, host.current().getClass());
    }

    @Test
    public void networkFailureIsShown() throws Exception {
        openHome();
        // The server is down before the guide opens. The guide still stays on top and shows the
        // channel-list error.
        server.stop();
        server = null;

        openGuide();

        assertEquals(LiveTVActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("Channel list getting Network Error."));
    }
}
