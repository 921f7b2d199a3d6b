/*
 * Shows a live TV program guide for the channel groups of one menu: a column of channel names on
 * the left, a time bar and one row of program cells per channel on the right, and a detail panel
 * for the selected program. Groups come from the app-wide holder. A group's channels come from
 * that holder's cache or, when absent, from a POST request whose result is cached and then drawn.
 * initializeEPG clears the grid and builds the day row, channel column, time bar and program rows
 * on a worker thread, posting each to the UI thread in order because rows are inserted by
 * position. Program data comes from the local database keyed by tvg id, and opening a channel
 * starts the player with request code 170, whose result rebuilds the grid with focus on the
 * channel last opened.
 */
package org.tellarel.x.activity.media;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.activity.auth.PinCodeVerifyActivity;
import org.tellarel.x.adapter.LiveTVListAdapter;
import org.tellarel.x.custom.ProgramCellText;
import org.tellarel.x.db.DatabaseHelper;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.interfaces.LiveTVGroupClickListener;
import org.tellarel.x.model.LiveTVChannelModel;
import org.tellarel.x.model.LiveTVGroupModel;
import org.tellarel.x.model.ProgramModel;
import org.tellarel.x.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the group click listener for its own adapter, so a click on a group row calls
 * onClickGroup with that row's position.
 */
public class LiveTVActivity extends AppCompatActivity implements LiveTVGroupClickListener {
    RecyclerView recyclerView_live_tv;
    LinearLayout layout_channels;
    LinearLayout layout_programs;
    TextView txt_pro_title;
    TextView txt_pro_description;
    TextView txt_pro_time;
    TextView txt_live_tv;
    ImageView img_pro_logo;
    HorizontalScrollView horizontalScrollView;

    /**
     * ID of the group whose channels are on screen, kept as a string because it is the key of
     * live_channels; onActivityResult rebuilds the grid from it.
     */
    String current_groupID = "";
    KProgressHUD progressHUD;
    TextView txt_date;
    String menuName = "";
    /**
     * Groups for this menu, copied from the app holder in onCreate; the adapter and onClickGroup
     * index into this same list.
     */
    ArrayList<LiveTVGroupModel> tv_group = new ArrayList<>();
    /**
     * Channel list last handed to initializeEPG. Each branch gives it a new list, either freshly
     * parsed or a copy of a cached one, so the grid does not hold the cached list object itself.
     */
    ArrayList<LiveTVChannelModel> live_tv_channels = new ArrayList<>();
    /**
     * Local copy of the app holder's group-ID-to-channels map for this menu; refreshLiveChannels
     * reloads it, and a missing key means the group must be fetched.
     */
    HashMap<String, ArrayList<LiveTVChannelModel>> live_channels = new HashMap<>();
    /**
     * Program whose cell is highlighted on touch devices, paired with its text view in
     * current_active_txt_program, so the next tap can clear that highlight.
     */
    private ProgramModel current_active_program;
    private TextView current_active_txt_program;
    private DatabaseHelper databaseHelper;
    /**
     * Row position of the channel last opened in the player; addChannels and addProgramsToEPG give
     * focus to this row when the grid is rebuilt. It starts at 0, so the first row gets focus on
     * first load.
     */
    int opened_channel_index = 0;

    /**
     * Binds the views, loads this menu's groups and cached channels, then draws the first group,
     * from cache when present and otherwise after the network request. The progress dialog shown
     * here is closed by the EPG build, by the request's error paths, or directly when the menu has
     * no groups.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);            //-----hide status bar
        setContentView(R.layout.activity_live_tv);
        txt_live_tv = (TextView) findViewById(R.id.txt_live_tv);
        recyclerView_live_tv = (RecyclerView) findViewById(R.id.recycler_live_tv);
        layout_channels = (LinearLayout) findViewById(R.id.layout_channels);
        layout_programs = (LinearLayout) findViewById(R.id.layout_programs);
        txt_pro_title = (TextView) findViewById(R.id.txt_pro_title);
        txt_pro_description = (TextView) findViewById(R.id.txt_pro_description);
        txt_pro_time = (TextView) findViewById(R.id.txt_pro_time);
        img_pro_logo = (ImageView) findViewById(R.id.img_pro_logo);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizon_scroll_epg);

        //initialize component
        databaseHelper = new DatabaseHelper(this);
        progressHUD = KProgressHUD.create(this);
        // The extra "MenuName" is both the screen title and the key for the app holder's groups
        // and channel cache; it is used without a null check, so the caller must supply it.
        menuName = getIntent().getStringExtra("MenuName");
        txt_live_tv.setText(menuName);
        //load group of live tv
        ArrayList<LiveTVGroupModel> array_live_tv_group = BoxXApp.getmInstance().getArray_live_tv_group(menuName);
        tv_group.clear();
        tv_group.addAll(array_live_tv_group);
        // The channel map must be loaded before the containsKey check below chooses between cache
        // and network.
        refreshLiveChannels();
        //recycler view for group of tv
        LiveTVListAdapter liveTVListAdapter = new LiveTVListAdapter(LiveTVActivity.this, tv_group);
        recyclerView_live_tv.setAdapter(liveTVListAdapter);
        // For the adult menu the three detail fields are set to "No data" before any program fills
        // them.
        if (menuName.equals(Menu.Adult.toString())) {
            txt_pro_title.setText("No data");
            txt_pro_description.setText("No data");
            txt_pro_time.setText("No data");
        }
        startProgress();
        if (tv_group.size() > 0) {
            current_groupID = String.valueOf(tv_group.get(0).getId());
            // An uncached group triggers getChannelList, which caches the result and draws the
            // grid itself; the second argument is sent as the api_token form field.
            if (!live_channels.containsKey(current_groupID)) {
                getChannelList(current_groupID, "tCXdTe");
            } else {
                // Copies the cached list so the grid works on its own list; a null value under an
                // existing key leaves the grid with only the day row.
                live_tv_channels = new ArrayList<>();
                ArrayList<LiveTVChannelModel> channels = live_channels.get(current_groupID);
                if (channels!=null) {
                    live_tv_channels.addAll(channels);
                }
                initializeEPG(live_tv_channels);
            }
        } else {
            // With no groups there is nothing to draw, so the dialog shown above is closed here
            // and the error reported; the activity stays open.
            stopProgress();
            Utils.handleError(this,menuName+" Channel Data is empty.");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Handles a group row click with the same cache-or-fetch choice as onCreate; position must be
     * valid for tv_group. opened_channel_index is not reset, so the new group's grid focuses the
     * row at the index last opened in any group.
     */
    @Override
    public void onClickGroup(int position) {
        startProgress();
        current_groupID = String.valueOf(tv_group.get(position).getId());
        if (!live_channels.containsKey(current_groupID)) {
            getChannelList(current_groupID, "tCXdTe");
        } else {
            live_tv_channels = new ArrayList<>();
            ArrayList<LiveTVChannelModel> channels = live_channels.get(current_groupID);
            if (channels!= null) {
                live_tv_channels.addAll(channels);
            }
            initializeEPG(live_tv_channels);
        }
    }

    //---Back from the live player: rebuild the EPG of the current group
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 170 is the request code gotoLiveDetail passes, and only a RESULT_OK return rebuilds. The
        // grid is rebuilt from the cached list rather than refetched, so programs are laid out
        // again against the current time.
        if (requestCode == 170 && resultCode == RESULT_OK) {
            startProgress();
            live_tv_channels = new ArrayList<>();
            ArrayList<LiveTVChannelModel> channels = live_channels.get(current_groupID);
            if (channels != null) {
                live_tv_channels.addAll(channels);
            }
            initializeEPG(live_tv_channels);
        }
    }

    /**
     * Posts the group ID, device ID, MAC address and the given token as form fields and expects a
     * JSON object with a "result" field. On "success" the "data" array is parsed, cached and
     * drawn; on any other result the error is handled and the activity closes.
     */
    private void getChannelList(String groupID, String tokenID) {
        AndroidNetworking.post(API.GET_LIVE_TV_CHANNEL_LIST_URL)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", tokenID)
                .addBodyParameter("groupid", groupID)
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Gson gson = new GsonBuilder().create();
                            try {
                                // getString throws JSONException when "result" is missing, which
                                // lands in the catch below rather than in either branch.
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    JSONArray data = response.getJSONArray("data");
                                    // A new list keeps a previous group's channels out; each array
                                    // element is turned back into a string and mapped by Gson onto
                                    // a channel model by field name.
                                    live_tv_channels = new ArrayList<>();
                                    //---get and parse data which is received as response from server
                                    for (int i = 0; i < data.length(); i++) {
                                        LiveTVChannelModel model = gson.fromJson(data.get(i).toString(), LiveTVChannelModel.class);
                                        live_tv_channels.add(model);
                                    }

                                    //---Cache the channel list of this group
                                    BoxXApp.getmInstance().add_Live_tv_channels(groupID, live_tv_channels, menuName);
                                    // Reloads live_channels after caching so this group is found
                                    // by key on the next click or after returning from the player.
                                    // An empty data array is cached too and draws a grid with only
                                    // the day row.
                                    refreshLiveChannels();
                                    initializeEPG(live_tv_channels);
                                } else {
                                    String error = response.getString("error");
                                    // Only this exact error text, ignoring case, sends the user to
                                    // PIN verification with "KeepState" set; any other error text
                                    // is shown as it came.
                                    if (error.equalsIgnoreCase("Your snapp code is invalid")) {
                                        Intent i = new Intent(LiveTVActivity.this, PinCodeVerifyActivity.class);
                                        i.putExtra("KeepState", true);
                                        startActivity(i);
                                    } else {
                                        Utils.handleError(LiveTVActivity.this,error);
                                    }
                                    // Runs for every non-success result, including after opening
                                    // the PIN screen. The dialog is closed first, while stopProgress
                                    // still dismisses it.
                                    stopProgress();
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(LiveTVActivity.this,"Channel list parsing error.");
                                stopProgress();
                            }
                        }
                    }

                    // A network failure also leaves the activity open; nothing was cached for the
                    // group, so clicking it again repeats the request.
                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(LiveTVActivity.this,"Channel list getting Network Error.");
                        stopProgress();
                    }
                });
    }

    //---initialize EPG layout
    private void initializeEPG(final ArrayList<LiveTVChannelModel> array_channels) {
        //---building the views in a separate thread, adding them on the UI thread
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Clearing is posted before any row is built, and runnables posted from one thread
                // run in posting order, so the clear runs before every add queued by the methods
                // below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //remove all child views
                        layout_channels.removeAllViews();
                        layout_programs.removeAllViews();
                    }
                });
                // The order matters: the day row and time bar go to index 0 of their columns and
                // each channel or program row to index + 1, which works only if rows 0 to index
                // already exist when each add runs. An empty channel list leaves just the day row.
                addDayToEPG();
                if (array_channels.size() > 0) {
                    addChannels(array_channels);
                    addTimeLineToEPG(array_channels);
                    addProgramsToEPG(array_channels);
                }

                // The dialog is closed once every row has been posted, not after the rows have
                // reached the screen.
                stopProgress();
            }
        }.start();
    }

    /**
     * Builds a fixed-height row labelled "Today" for the top of the channel column;
     * showFocusedProgram and the tap handlers later switch this label to "Tomorrow" by scroll
     * position.
     */
    private void addDayToEPG() {
        //---This function adds row with day date at the head of the EPG grid.-->Today

        LinearLayout layout = new LinearLayout(LiveTVActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.epg_day_time_height));
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(getResources().getColor(R.color.colorLiveTV_Timebar));

        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // txt_date is replaced on every rebuild, so the date switch acts on the label of the
        // current grid.
        txt_date = new TextView(LiveTVActivity.this);
        txt_date.setLayoutParams(dateParams);
        txt_date.setText("Today");
        txt_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        txt_date.setTextColor(getResources().getColor(R.color.colorLiveTV_text));
        txt_date.setGravity(Gravity.CENTER);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (txt_date.getParent()!=null) {
                    ((ViewGroup) txt_date.getParent()).removeView(txt_date);
                }
                layout.addView(txt_date);
                // Index 0 keeps the day row above the channel rows, which addChannels places at
                // index + 1.
                layout_channels.addView(layout, 0);
            }
        });
    }

    /**
     * Adds one fixed-height, focusable name cell per channel. Adult channels, channels with an
     * empty tvg id and channels with no database entries open the player from the name cell;
     * channels that have EPG entries get no click listener here and are opened from their program
     * cells.
     */
    private void addChannels(final ArrayList<LiveTVChannelModel> array_channels) {
        //------This function will create channel column on the left side on the EPG grid.------->CNN,A+,BBC

        for (int i = 0; i < array_channels.size(); i++) {
            final LinearLayout layout = new LinearLayout(LiveTVActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.epg_height));
            layoutParams.gravity = Gravity.CENTER;
            layout.setLayoutParams(layoutParams);
            layout.setBackgroundResource(R.drawable.bg_epg_item);
            layout.setFocusable(true);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            TextView txt_channel_name = new TextView(LiveTVActivity.this);
            txt_channel_name.setLayoutParams(nameParams);
            txt_channel_name.setGravity(Gravity.CENTER);
            txt_channel_name.setText(array_channels.get(i).getName());
            txt_channel_name.setTextColor(getResources().getColor(R.color.colorLiveTV_text));
            layout.addView(txt_channel_name, 0);
            array_channels.get(i).getId();
            String tvg_id = array_channels.get(i).getTvg_id();
            final int index = i;
            //Click Listener for channel
            if (menuName.equalsIgnoreCase(Menu.Adult.toString())){
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gotoLiveDetail(array_channels,index);
                    }
                });
            }else {
                // tvg_id is the key into the EPG table; isEmpty is called on it directly, so
                // getTvg_id must not return null.
                if (tvg_id.isEmpty()) {
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoLiveDetail(array_channels, index);
                        }
                    });
                } else {
                    // addProgramsToEPG repeats this lookup to build the row; here only whether the
                    // result is empty matters.
                    ArrayList<ProgramModel> epgDataWith = databaseHelper.getEPGDataWith(tvg_id);
                    if (epgDataWith.size() == 0) {
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                gotoLiveDetail(array_channels, index);
                            }
                        });
                    }
                }
            }

            // Posted because this runs on the build thread; index + 1 leaves position 0 for the
            // day row.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_channels.addView(layout, index + 1);
                    // Gives focus back to the channel opened last, so after closing the player the
                    // D-pad position is kept.
                    if (index == opened_channel_index) {
                        layout.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Builds the time bar from an inflated layout: a blank first cell as wide as the minutes left
     * until the next half hour, then half-hour labels, so labels line up with program cells, which
     * start at the current time and use min_width per minute.
     */
    private void addTimeLineToEPG(ArrayList<LiveTVChannelModel> channels) {
        //---This function adds a row of timebar above EPG grid.---> 08:30PM  09:30PM

        long start_time = new Date().getTime();
        // Example: at 20:47:12.500 the offset into the half hour is 1,032,500 ms and start_time is
        // floored to 20:30:00.000; on an exact half hour the offset is 0 and start_time stays as
        // it is. The modulo works on epoch milliseconds, so it matches local half hours where the
        // zone offset is a whole number of half hours.
        long offset = start_time % (30 * 60 * 1000);
        if (offset > 0) {
            start_time = ((int) (start_time / (30 * 60 * 1000))) * (30 * 60 * 1000L);
        }
        // The leftover milliseconds within the minute; any nonzero remainder rounds the elapsed
        // minutes up below.
        int leftover_ms = (int) (offset % 60000);
        // Continuing the example, 1,032,500 ms is 17 whole minutes with 12,500 ms left over, so
        // offset becomes 18.
        offset = (int) (offset / 60000);
        if (leftover_ms > 0)
            offset += 1;

        // offset is now the minutes to the next half-hour mark: 30 − 18 = 12 in the example, and
        // 30 on an exact half hour.
        offset = 30 - offset;
        // The lead cell is offset minutes wide and carries no text, so the first label's
        // left-aligned text starts at the 21:00 mark in the example.
        LinearLayout.LayoutParams leadCellParams = new LinearLayout.LayoutParams((int)(offset * getResources().getDimension(R.dimen.min_width)), (int) getResources().getDimension(R.dimen.epg_day_time_height));
        LinearLayout.LayoutParams halfHourParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.half_hour_width), (int) getResources().getDimension(R.dimen.epg_day_time_height));
        halfHourParams.gravity = Gravity.LEFT;
        final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_epg_timebar, null);

        // 25 cells: the lead cell plus 24 half-hour labels, which cover 12 hours after the floored
        // start.
        for (int i = 0; i < 25; i++) {
            TextView txt_time = new TextView(LiveTVActivity.this);
            if (i == 0) {
                txt_time.setLayoutParams(leadCellParams);
            } else {
                txt_time.setLayoutParams(halfHourParams);
            }
            txt_time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            if (i != 0) {
                // Label i is start_time plus i half hours, e.g. 21:00 for i = 1 in the example,
                // shown as hours and minutes on a 12-hour clock with an AM/PM marker.
                Date date = new Date(start_time + (i * 30 * 60 * 1000));
                String s_time = new SimpleDateFormat("hh.mm a").format(date);
                txt_time.setText(s_time);
                txt_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                txt_time.setTextColor(getResources().getColor(R.color.colorLiveTV_text));
            }
            layout.addView(txt_time, i);
        }

        // Index 0 puts the time bar above the program rows, which addProgramsToEPG adds at index +
        // 1 after this runnable is queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout_programs.addView(layout, 0);
            }
        });
    }

    /**
     * Builds one inflated row per channel from the database entries for its tvg id, all measured
     * against one captured current time so the rows stay aligned with each other. A program on air
     * gets a cell from now to its end, and a later program starting within the next 24 hours gets
     * a cell clipped to that window; programs that have ended or start later get none. Widths are
     * whole minutes times min_width.
     */
    private void addProgramsToEPG(final ArrayList<LiveTVChannelModel> array_channels) {
        long start_time = new Date().getTime();
        //---the grid covers the next 24 hours
        long end_time = start_time + (24 * 60 * 60 * 1000);
        Date date = new Date(end_time);
        String s_time = new SimpleDateFormat("yyyy-MM-dd").format(date);
        // next_day_time is midnight at the start of the day holding end_time, found by formatting
        // that date and parsing it back with "12:00 am", which the 12-hour pattern reads as 00:00.
        // Example: now 20:47 gives end_time 20:47 next day and next_day_time the coming midnight,
        // 193 minutes ahead; if parsing fails it stays 0.
        s_time += " 12:00 am";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
        long next_day_time = 0;
        try {
            next_day_time = simpleDateFormat.parse(s_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long current_new_time = start_time;
        final long finalNext_day_time = next_day_time;
        for (int j = 0; j < array_channels.size(); j++) {
            final LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_epg, null);
            int channelId = array_channels.get(j).getId();
            String tvgId = array_channels.get(j).getTvg_id();
            // Entries are taken in the order the helper returns them; the filler and initial-focus
            // checks below depend on that order through k == 0.
            final ArrayList<ProgramModel> epgDataWith = databaseHelper.getEPGDataWith(tvgId);
            final int index = j;
            if (epgDataWith.size() > 0) {
                for (int k = 0; k < epgDataWith.size(); k++) {
                    final ProgramModel program = epgDataWith.get(k);
                    final String str_start_time = program.getStart_time();
                    final String str_stop_time = program.getEnd_time();
                    final String show_name = program.getTitle();
                    final long start_time_value = Utils.convertFromDateTime(str_start_time);
                    final long end_time_value = Utils.convertFromDateTime(str_stop_time);
                    final String logoUrl = program.getImageurl();
                    //---Checking whether the program is running or not
                    if (start_time_value <= current_new_time && end_time_value > current_new_time) {
                        // A running program's cell starts at now, so its width is the remaining
                        // whole minutes: a 20:00–21:00 program at 20:47:12 gets 12 minutes, the
                        // partial minute being dropped.
                        int pro_time = (int) ((end_time_value - current_new_time) / 60000);
                        final int width = (int) (pro_time * getResources().getDimension(R.dimen.min_width));
                        ProgramCellText cellText = new ProgramCellText(LiveTVActivity.this, width, show_name);
                        final TextView txt_program = cellText.initProgramCellText();
                        // Only the first program of the channel at opened_channel_index gets initial
                        // focus and fills the detail panel. Its index is the last one opened in
                        // the player, so focus comes back to the same row.
                        if (index == opened_channel_index && k == 0) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    program.setFocused(true);
                                    // On TV the cell takes real focus, which also fires its focus
                                    // listener; on touch the highlight color marks it and the
                                    // panel is filled right here.
                                    if (BoxXApp.isIsTV()) {
                                        txt_program.setBackgroundResource(R.drawable.bg_epg_item);
                                        txt_program.requestFocus();
                                    } else {
                                        txt_program.setBackgroundResource(R.color.colorLiveTV_Selected);
                                    }
                                    txt_pro_title.setText(show_name);
                                    txt_pro_description.setText(program.getDescription());
                                    txt_pro_time.setText(Utils.convertTimeWith(str_start_time, str_stop_time));
                                    if (logoUrl != null && !logoUrl.isEmpty() && !logoUrl.equalsIgnoreCase("not found")) {
                                        try {
                                            Picasso.get()
                                                    .load(logoUrl)
                                                    .placeholder(R.drawable.img_load)
                                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                    .memoryPolicy(MemoryPolicy.NO_STORE)
                                                    .error(R.drawable.banner)
                                                    .into(img_pro_logo);
                                        } catch (Exception e) {
                                            img_pro_logo.setImageResource(R.drawable.banner);
                                        }
                                    } else {
                                        img_pro_logo.setImageResource(R.drawable.img_load);
                                    }
                                }
                            };
                            runOnUiThread(runnable);
                            // Recorded so the tap handlers can clear this initial highlight when
                            // another cell is chosen.
                            current_active_program = program;
                            current_active_txt_program = txt_program;
                        }
                        // D-pad focus updates the detail panel and date label without changing the
                        // touch highlight state.
                        txt_program.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    String str_time = Utils.convertTimeWith(str_start_time, str_stop_time);
                                    showFocusedProgram(channelId,show_name,program.getDescription(),str_time,logoUrl,finalNext_day_time, current_new_time);
                                }
                            }
                        });
                        // TV remotes open the player on the first click. On touch, the first tap
                        // highlights the cell and fills the panel, and a second tap on the same,
                        // still selected program opens the player.
                        txt_program.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (BoxXApp.isIsTV()) {
                                    gotoLiveDetail(array_channels, index);
                                } else {
                                    if (program.isFocused()) {
                                        gotoLiveDetail(array_channels, index);
                                    } else {
                                        String description = program.getDescription();
                                        String str_time = Utils.convertTimeWith(str_start_time, str_stop_time);
                                        if (current_active_program == null) {
                                            current_active_program = program;
                                        } else {
                                            // Only a different, still highlighted program is
                                            // cleared; this block does for running programs what
                                            // selectTappedProgram does for the other cell kinds.
                                            if (!current_active_program.equals(program) && current_active_program.isFocused()) {
                                                current_active_program.setFocused(false);
                                                current_active_txt_program.setBackgroundResource(R.drawable.bg_border_epg);
                                            }
                                        }
                                        program.setFocused(true);
                                        txt_program.setBackgroundResource(R.color.colorLiveTV_Selected);
                                        txt_pro_title.setText(show_name);
                                        txt_pro_description.setText(description);
                                        txt_pro_time.setText(str_time);
                                        if (logoUrl != null && !logoUrl.isEmpty() && !logoUrl.equalsIgnoreCase("not found")) {
                                            try {
                                                Picasso.get()
                                                        .load(logoUrl)
                                                        .placeholder(R.drawable.img_load)
                                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                        .memoryPolicy(MemoryPolicy.NO_STORE)
                                                        .error(R.drawable.img_load)
                                                        .into(img_pro_logo);
                                            } catch (Exception e) {
                                                img_pro_logo.setImageResource(R.drawable.img_load);
                                            }
                                        } else {
                                            img_pro_logo.setImageResource(R.drawable.img_load);
                                        }

                                        // The label switches to "Tomorrow" once the scroll
                                        // position reaches midnight's x position, minutes until
                                        // next_day_time times min_width, e.g. 193 × min_width in
                                        // the example.
                                        if (horizontalScrollView.getScrollX() >= ((int) (finalNext_day_time - current_new_time)) / 60000 * ((int) getResources().getDimension(R.dimen.min_width))){
                                            txt_date.setText("Tomorrow");
                                        }else {
                                            txt_date.setText("Today");
                                        }

                                        current_active_program = program;
                                        current_active_txt_program = txt_program;
                                    }
                                }
                            }
                        });
                        linearLayout.addView(txt_program);
                    } else {
                        // Ended programs fail both checks and get no cell; a future program is
                        // kept only if it starts within the 24-hour window.
                        if (start_time_value > current_new_time) {
                            if (start_time_value <= end_time) {
                                // Only when the very first entry is still ahead does an "Empty"
                                // cell fill the time from now until it starts, e.g. 12 minutes
                                // wide for a 21:00 start at 20:47:12.
                                if (k==0){
                                    int pro_time = (int) ((start_time_value - current_new_time) / 60000);
                                    final int width = (int) (pro_time * getResources().getDimension(R.dimen.min_width));
                                    ProgramCellText cellText = new ProgramCellText(LiveTVActivity.this, width, "Empty");
                                    final TextView txt_program = cellText.initProgramCellText();
                                    // The filler gets its own blank model only to track whether it
                                    // is the tap-selected cell.
                                    final ProgramModel filler_pro = new ProgramModel();
                                    txt_program.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View v, boolean hasFocus) {
                                            if (hasFocus) {
                                                showFocusedProgram(channelId,"Empty","Empty","",null,finalNext_day_time, current_new_time);
                                            }
                                        }
                                    });
                                    txt_program.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (BoxXApp.isIsTV()) {
                                                gotoLiveDetail(array_channels, index);
                                            } else {
                                                if (filler_pro.isFocused()) {
                                                    gotoLiveDetail(array_channels, index);
                                                } else {
                                                    selectTappedProgram(channelId,filler_pro,txt_program,"Empty","Empty","",null,finalNext_day_time, current_new_time);
                                                }
                                            }
                                        }
                                    });
                                    linearLayout.addView(txt_program);
                                }
                                int pro_time;
                                // A program running past end_time is clipped to the window; e.g. a
                                // two-hour show starting 30 minutes before end_time gets 30
                                // minutes.
                                if (end_time_value > end_time) {
                                    pro_time = (int) ((end_time - start_time_value) / 60000);
                                } else {
                                    pro_time = (int) ((end_time_value - start_time_value) / 60000);
                                }
                                final int width = (int) (pro_time * getResources().getDimension(R.dimen.min_width));
                                ProgramCellText cellText = new ProgramCellText(LiveTVActivity.this, width, show_name);
                                final TextView txt_program = cellText.initProgramCellText();
                                txt_program.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            String str_time = Utils.convertTimeWith(str_start_time, str_stop_time);
                                            showFocusedProgram(channelId,show_name,program.getDescription(),str_time,logoUrl,finalNext_day_time, current_new_time);
                                        }
                                    }
                                });
                                txt_program.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (BoxXApp.isIsTV()) {
                                            gotoLiveDetail(array_channels, index);
                                        } else {
                                            if (program.isFocused()) {
                                                gotoLiveDetail(array_channels, index);
                                            } else {
                                                String description = program.getDescription();
                                                String str_time = Utils.convertTimeWith(str_start_time, str_stop_time);
                                                selectTappedProgram(channelId,program,txt_program,show_name,description,str_time,logoUrl,finalNext_day_time, current_new_time);

                                            }
                                        }
                                    }
                                });
                                linearLayout.addView(txt_program);
                            }
                        }
                    }
                }
            } else {
                // With no EPG data the row is 24 one-hour cells, 24 hours in all, each with its
                // own blank model so a second tap on the same cell opens the player.
                for (int k = 0; k < 24; k++) {

                    final ProgramModel program = new ProgramModel();
                    int pro_time = 60;
                    final int width = (int) (pro_time * getResources().getDimension(R.dimen.min_width));
                    ProgramCellText cellText = new ProgramCellText(LiveTVActivity.this, width, "No EPG data");
                    final TextView txt_program = cellText.initProgramCellText();
                    txt_program.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            if (b) {
                                String description = "We couldn't find the EPG data for this channel. Maybe your provider has an incorrect channel format or a spelling error in the channel name.";
                                showFocusedProgram(channelId,"No EPG data",description,"",null,finalNext_day_time, current_new_time);
                            }
                        }
                    });
                    txt_program.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (BoxXApp.isIsTV()) {
                                gotoLiveDetail(array_channels, index);
                            } else {
                                if (program.isFocused()) {
                                    gotoLiveDetail(array_channels, index);
                                } else {
                                    String description = "We couldn't find the EPG data for this channel. Maybe your provider has an incorrect channel format or a spelling error in the channel name.";
                                    selectTappedProgram(channelId,program,txt_program,"No EPG data",description,"",null,finalNext_day_time, current_new_time);
                                }
                            }
                        }
                    });
                    linearLayout.addView(txt_program);
                }
            }
            // index + 1 keeps position 0 for the time bar.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_programs.addView(linearLayout, index + 1);
                }
            });
        }
    }

    /**
     * Fills the detail panel for a focused cell and updates the date label; it leaves the touch
     * highlight fields alone.
     */
    private void showFocusedProgram(int currentChannelId,String title, String description, String time, String logoUrl,long finalNext_day_time,long current_new_time){
        txt_pro_title.setText(title);
        txt_pro_description.setText(description);
        txt_pro_time.setText(time);
        // A logo is loaded only when the URL is non-null, non-empty and not "not found". Both
        // memory policies are applied, so the image is neither read from nor stored in Picasso's
        // memory cache, and a failed load shows img_load.
        if (logoUrl != null && !logoUrl.isEmpty() && !logoUrl.equalsIgnoreCase("not found")) {
            try {
                Picasso.get()
                        .load(logoUrl)
                        .placeholder(R.drawable.img_load)
                        .error(R.drawable.img_load)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_STORE)
                        .into(img_pro_logo);
            } catch (Exception e) {
                img_pro_logo.setImageResource(R.drawable.img_load);
            }
        } else {
            img_pro_logo.setImageResource(R.drawable.img_load);
        }

        // The label reads "Tomorrow" when scrolled past minutes-to-midnight × min_width, otherwise
        // "Today".
        if (horizontalScrollView.getScrollX() >= ((int) (finalNext_day_time - current_new_time)) / 60000 * ((int) getResources().getDimension(R.dimen.min_width))){
            txt_date.setText("Tomorrow");
        }else {
            txt_date.setText("Today");
        }
    }

    /**
     * Touch selection shared by filler, future-program and no-EPG cells: clears the previous
     * highlight, highlights this cell, fills the panel and records this cell as active so the next
     * tap can clear it. The isFocused flag set here is what turns a second tap into opening the
     * player.
     */
    private void selectTappedProgram(int currentChannelId,ProgramModel program,TextView txt_program,String title, String description, String time, String logoUrl,long finalNext_day_time,long current_new_time){
        if (current_active_program == null) {
            current_active_program = program;
        } else {
            // equals decides whether the tap hit the highlighted program again; if it did, its
            // highlight stays.
            if (!current_active_program.equals(program) && current_active_program.isFocused()) {
                current_active_program.setFocused(false);
                current_active_txt_program.setBackgroundResource(R.drawable.bg_border_epg);
            }
        }
        program.setFocused(true);
        txt_program.setBackgroundResource(R.color.colorLiveTV_Selected);
        txt_pro_title.setText(title);
        txt_pro_description.setText(description);
        txt_pro_time.setText(time);
        if (logoUrl != null && !logoUrl.isEmpty() && !logoUrl.equalsIgnoreCase("not found")) {
            try {
                Picasso.get()
                        .load(logoUrl)
                        .placeholder(R.drawable.img_load)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_STORE)
                        .error(R.drawable.img_load)
                        .into(img_pro_logo);
            } catch (Exception e) {
                img_pro_logo.setImageResource(R.drawable.img_load);
            }
        } else {
            img_pro_logo.setImageResource(R.drawable.img_load);
        }
        if (horizontalScrollView.getScrollX() >= ((int) (finalNext_day_time - current_new_time)) / 60000 * ((int) getResources().getDimension(R.dimen.min_width))){
            txt_date.setText("Tomorrow");
        }else {
            txt_date.setText("Today");
        }

        current_active_program = program;
        current_active_txt_program = txt_program;
    }

    //---Show the blocking progress dialog
    private void startProgress() {
        // Skipped once the activity is finishing; the dialog cannot be cancelled, so it blocks
        // input until stopProgress runs.
        if (!isFinishing()) {
            progressHUD.setCancellable(false);
            progressHUD.show();
        }
    }

    /**
     * Only a showing dialog is dismissed, so repeated calls from several paths do nothing extra.
     */
    private void stopProgress() {
        if (!isFinishing() && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    /**
     * Replaces the local map with the app holder's map for this menu, so groups cached by
     * getChannelList are found by the containsKey checks.
     */
    private void refreshLiveChannels(){
        //Reload the cached live TV channels of this menu
        HashMap<String, ArrayList<LiveTVChannelModel>> tv_channels = BoxXApp.getmInstance().getLive_tv_channels(menuName);
        live_channels.clear(); //This method used to remove all mapping from this map
        live_channels.putAll(tv_channels);  //This method copies all data from HashMap "tv_channels" to another HashMap
    }

    /**
     * Remembers the row for refocusing and hands the whole channel list to the app holder rather
     * than the intent. It then starts the player at that index in "EPG" mode with request code
     * 170, which onActivityResult waits for.
     */
    private void gotoLiveDetail(ArrayList<LiveTVChannelModel> channels, int index) {
        opened_channel_index = index;
        Intent intent = new Intent(LiveTVActivity.this, LiveTVDetailActivity.class);
        BoxXApp.setArray_live_channel(channels);
        intent.putExtra("Type", menuName);
        intent.putExtra("ChannelIndex", index);
        intent.putExtra("Mode", "EPG");
        startActivityForResult(intent, 170);
    }
}
