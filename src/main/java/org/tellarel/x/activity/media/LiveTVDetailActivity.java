/*
 * Plays one live TV channel full screen with ExoPlayer, after fetching the channel's stream path
 * from the server, and reports the watch session when the user leaves. onCreate reads a channel
 * index from the intent and copies that channel's id, guide id and name from the app-wide list
 * chosen by the "Mode" extra, then requests the path. The first response builds the player; later
 * responses re-prepare the same player for another channel. An overlay shows the now and next
 * programme from the local EPG database and hides itself on a timer. On touch devices its arrows
 * browse channels (channelID, tvgID, channelName) while a tap on the channel view switches what
 * plays (the play_* fields). A second back press within a short window pauses playback, posts a
 * record of the playing channel if it was watched long enough, and finishes.
 */
package org.tellarel.x.activity.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.activity.auth.PinCodeVerifyActivity;
import org.tellarel.x.activity.payment.IPTVAccessPaymentActivity;
import org.tellarel.x.db.DatabaseHelper;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.model.ChannelModel;
import org.tellarel.x.model.LiveTVChannelDetailModel;
import org.tellarel.x.model.ProgramModel;
import org.tellarel.x.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own player listener and its own click listener. Player errors drive the fallback
 * between stream types, and the first READY state marks the start of the session. The click
 * listener handles the overlay controls, which are wired only when the app is not running on a TV.
 */
public class LiveTVDetailActivity extends AppCompatActivity implements Player.EventListener, View.OnClickListener {

    ConstraintLayout layout_live_overlay;
    TextView txt_channel_title, txt_now_pro, txt_next_pro, txt_now_pro_time, txt_next_pro_time;
    ImageButton imgBtn_prev, imgBtn_next;
    View view_channel;

    KProgressHUD progressHUD;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Both handler_stop and resetBackPressRunnable are created at the end of initPlayerWith, so
     * they stay null until the first channel path has arrived.
     */
    Handler handler_stop;
    Runnable resetBackPressRunnable;

    /**
     * This handler is created only when the type is not Adult, so for that type it stays null and
     * the overlay is never shown.
     */
    Handler handler;
    Runnable hideOverlayRunnable;

    DatabaseHelper databaseHelper;

    /**
     * Set by showDetailsWith to the list position of the programme airing now.
     */
    int current_index = 0;
    /**
     * Position in whichever app-wide list mode selects (live channels for "EPG", live content for
     * "Content"). The arrows keep it between 0 and size - 1.
     */
    int current_channel_index = 0;
    /**
     * Overwritten by buildMediaSourceWithType with the type it actually built, so onPlayerError
     * knows which type to drop from array_media_types.
     */
    int current_media_type = C.TYPE_OTHER; // Progressive type
    /**
     * Compared with the player position in milliseconds; shorter sessions finish without a record
     * being sent.
     */
    long limit_watch_time = 300000; // 5 minutes;
    /**
     * How long the overlay stays visible after startHandler shows it, in milliseconds.
     */
    long dark_overlay_time = 5000; // 5s;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    long exit_delay_time = 3000; // 3s;

    boolean is_pressed_back = false;
    /**
     * Used only on TV, where every call to onUserInteraction flips it, so only every second call
     * restarts the overlay.
     */
    boolean isUserInteracted = false;

    /**
     * The last stream URL fetched; onPlayerError re-prepares this same URL with the next type.
     */
    String live_path = "";
    /**
     * channelID, tvgID and channelName describe the channel currently shown in the overlay, which
     * the arrows can move away from the one playing.
     */
    String channelID = "";
    String tvgID = "";
    String channelName = "";
    /**
     * type and mode come from the intent and are dereferenced with equalsIgnoreCase, so callers
     * must pass both extras.
     */
    String type = "";
    String mode = "";
    /**
     * Empty means the current channel has not reached STATE_READY yet; recordLiveTVToServer then
     * sends nothing.
     */
    String str_start_time = "";

    /**
     * The channel actually playing. It matches the browsed fields until the arrows move, and
     * refreshPlayingChannelData copies them over when the user commits to a switch.
     */
    String play_channelID = "";
    String play_tvgID = "";
    String play_channelName = "";

    /**
     * The order of this list is the retry order used by onPlayerError after the inferred type
     * fails.
     */
    // Every stream type, in the order they are tried; each channel starts with all of them.
    private static final List<Integer> MEDIA_TYPES = Arrays.asList(C.TYPE_OTHER, C.TYPE_HLS, C.TYPE_SS, C.TYPE_DASH);
    /**
     * A mutable copy of MEDIA_TYPES, so removals in onPlayerError never touch the shared constant.
     */
    ArrayList<Integer> array_media_types = new ArrayList<>(MEDIA_TYPES);

    /**
     * Created in initPlayerWith before the first buildMediaSourceWithType call, which needs it for
     * every source type.
     */
    private DataSource.Factory dataSourceFactory;
    private PlayerView live_player_view;
    private ExoPlayer player;

    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_live_tvdetail);

        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressHUD.setCancellable(false);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        layout_live_overlay = findViewById(R.id.layout_live_overlay);
        txt_channel_title = findViewById(R.id.txt_channel_title);
        txt_now_pro = findViewById(R.id.txt_now_pro);
        txt_next_pro = findViewById(R.id.txt_next_pro);
        txt_now_pro_time = findViewById(R.id.txt_current_pro_time);
        txt_next_pro_time = findViewById(R.id.txt_next_pro_time);
        imgBtn_prev = findViewById(R.id.imgBtn_prev_arrow);
        imgBtn_next = findViewById(R.id.imgBtn_next_arrow);
        view_channel = findViewById(R.id.view_channel);
        databaseHelper = new DatabaseHelper(this);


        // On a TV the arrows and the channel view get no listener, so browsing and switching
        // channels happen only on touch devices.
        if (!BoxXApp.isIsTV()) {
            imgBtn_prev.setOnClickListener(this);
            imgBtn_next.setOnClickListener(this);
            view_channel.setOnClickListener(this);
        }


        Intent i = getIntent();
        type = i.getStringExtra("Type");
        mode = i.getStringExtra("Mode");
        current_channel_index = i.getIntExtra("ChannelIndex", 0);
        // Browsed and playing channel start out as the same entry, so play_channelID equals
        // channelID until an arrow is used.
        refreshChannelData(current_channel_index);
        refreshPlayingChannelData();

        // Hidden until startHandler first shows it, which needs the handler that initPlayerWith
        // creates.
        layout_live_overlay.setVisibility(View.GONE);

        live_player_view = findViewById(R.id.live_tv_player_view);
        // The built-in controller is disabled entirely; the only on-screen controls are the custom
        // overlay.
        live_player_view.setControllerAutoShow(false);
        live_player_view.hideController();
        live_player_view.setUseController(false);


        // The player is created only inside the response to this request, so player stays null
        // until the path arrives.
        GetChannelPath(channelID, true);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback resumes only if the stream is already READY; a player that is still buffering
        // stays paused after onStop.
        if (player != null){
            if (player.getPlaybackState() == Player.STATE_READY) {
                player.setPlayWhenReady(true);
                layout_live_overlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exit takes two back presses within exit_delay_time. The first press only arms
     * is_pressed_back, and resetBackPressRunnable disarms it after the delay. The second press pauses playback,
     * blocks touches and reports the watch session before the activity finishes. Before
     * initPlayerWith runs, handler_stop is null, so the flag is never reset and player is null, so
     * no exit happens here.
     */
    @Override
    public void onBackPressed() {
        if (is_pressed_back){
            if (player != null && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0){
                // Touches are blocked so that input during the record request cannot start a
                // second exit or switch channels; a further back press sees the flag and sends
                // no second record. onDestroy clears this flag again.
                setUnClickableMode();
                player.setPlayWhenReady(false);
                setResult(RESULT_OK);
                recordLiveTVToServer();
            }
        }else{
            is_pressed_back = true;
        }

        // Each press restarts the reset timer, so the window runs from the most recent press.
        if (handler_stop != null){
            handler_stop.removeCallbacks(resetBackPressRunnable);
            handler_stop.postDelayed(resetBackPressRunnable, exit_delay_time);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // For the Adult type, interactions never show the overlay.
        if (!type.equalsIgnoreCase(Menu.Adult.toString())) {
            if (BoxXApp.isIsTV()) {
                if (isUserInteracted == true) {
                    if (type.equalsIgnoreCase(Menu.Adult.toString()))
                        return;
                    // stopHandler removes the pending hide and startHandler shows the overlay and
                    // posts a new hide. Together they keep the overlay visible until
                    // dark_overlay_time after the latest interaction.
                    stopHandler();
                    startHandler();
                }
                isUserInteracted = !isUserInteracted;
            } else {
                if (type.equalsIgnoreCase(Menu.Adult.toString()))
                    return;
                stopHandler();
                startHandler();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This only cancels the pending hide, so an overlay already showing stays visible until
        // the next startHandler cycle.
        if (!type.equalsIgnoreCase(Menu.Adult.toString()))
            stopHandler();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null){
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the touch block set by setUnClickableMode, so the flag does not outlive this
        // activity's window.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pending callbacks are removed before the handlers are dropped, so neither runnable fires
        // after destruction.
        stopHandler();
        handler = null;

        if (handler_stop != null){
            handler_stop.removeCallbacks(resetBackPressRunnable);
            handler_stop = null;
        }

        if (player != null){
            releasePlayer();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only delegates; key presses reach onUserInteraction through the superclass.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each failure drops the type that was just tried and retries the URL as the first type still
     * in the list. Example: a URL inferred as HLS fails, HLS is removed, then progressive
     * (TYPE_OTHER) is tried, then SS, then DASH; only after all four have failed does the alert
     * appear. A channel switch refills the list, so each channel gets every type.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        array_media_types.remove(Integer.valueOf(current_media_type));
        if (array_media_types.size() > 0){
            player.prepare(buildMediaSourceWithType(live_path, array_media_types.get(0)));
        }else{
            playerErrorAlert("Sorry, it looks like this isn't working right now. Try again later or contact your media provider.");
        }
    }

    /**
     * Only the first READY state is recorded, so rebuffering does not move the session start. A
     * channel switch clears it, so the new channel's session starts at its own READY state.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_READY && str_start_time.isEmpty()){
            str_start_time = Utils.getUTCTime();
        }
    }

    /**
     * A dialog is not shown on an activity that is already finishing, for example after an error
     * response has called finish.
     */
    private void startProgress() {
        if (!isFinishing()) {
            progressHUD.setLabel("Loading...");
            progressHUD.show();
        }
    }

    private void stopProgress() {
        if (!(progressHUD == null || !progressHUD.isShowing())) {
            progressHUD.dismiss();
        }
    }

    /**
     * Posts the channel id with device identifiers as a form. On success, the first entry of
     * "data" supplies the path. The isInitial flag decides between building the player and
     * re-preparing the existing one. Every failure path, and every network error, ends with
     * finish(). A null response only dismisses the progress dialog.
     */
    private void GetChannelPath(String channelId, final boolean isInitial){
        startProgress();
        AndroidNetworking.post(API.GET_LIVE_TV_CHANNEL_DATA_URL)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("channelid", channelId)
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopProgress();
                        if (response != null) {
                            try {
                                if (response.getString("result").equalsIgnoreCase("success")){
                                    JSONArray jArray = response.getJSONArray("data");

                                    // An empty "data" array makes jArray.get(0) throw
                                    // JSONException. That is caught below, which shows the parsing
                                    // error and finishes.
                                    LiveTVChannelDetailModel detailModel = gson.fromJson(jArray.get(0).toString(), LiveTVChannelDetailModel.class);
                                    live_path = detailModel.getPath();
                                    if (isInitial) {
                                        initPlayerWith(live_path);
                                    }else{
                                        // The type is guessed from the URL. For example, a path
                                        // ending in .m3u8 gives TYPE_HLS, .mpd gives TYPE_DASH,
                                        // and anything unrecognised gives TYPE_OTHER.
                                        int content_type = Util.inferContentType(Uri.parse(live_path));
                                        // Resetting the start time and the type list before
                                        // prepare lets the new channel's session begin at its own
                                        // READY state, with all four types available for fallback.
                                        str_start_time = "";
                                        array_media_types = new ArrayList<>(MEDIA_TYPES);
                                        player.prepare(buildMediaSourceWithType(live_path, content_type));
                                        player.setPlayWhenReady(true);
                                    }
                                }else{
                                    // Some server errors are routed to other screens: an invalid
                                    // code opens PIN verification, while "trial" and unpaid access
                                    // open the payment screen with that reason. Any other message
                                    // goes to the generic error handler.
                                    String str_error = response.getString("error");
                                    if (str_error.equalsIgnoreCase("Your snapp code is invalid")){
                                        Intent pinIntent = new Intent(LiveTVDetailActivity.this, PinCodeVerifyActivity.class);
                                        pinIntent.putExtra("KeepState", true);
                                        startActivity(pinIntent);
                                    }else if (str_error.equalsIgnoreCase("trial")){
                                        Intent payIntent = new Intent(LiveTVDetailActivity.this, IPTVAccessPaymentActivity.class);
                                        payIntent.putExtra("Type", "trial");
                                        startActivity(payIntent);
                                    }else if (str_error.equalsIgnoreCase("Client must pay first")){
                                        Intent payIntent = new Intent(LiveTVDetailActivity.this, IPTVAccessPaymentActivity.class);
                                        payIntent.putExtra("Type", "Client must pay first");
                                        startActivity(payIntent);
                                    }else{
                                        Utils.handleError(LiveTVDetailActivity.this, str_error);
                                    }
                                    // Runs after any of the branches above, so this activity
                                    // closes even when a PIN or payment screen was just started.
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(LiveTVDetailActivity.this, "LiveTV Channel details parsing error.");
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        Utils.handleError(LiveTVDetailActivity.this, "LiveTV Channel details getting network error.");
                        finish();
                    }
                });
    }

    /**
     * Any value other than DASH, SS or HLS, including TYPE_OTHER, builds a progressive source.
     * current_media_type is updated as a side effect, so it always names the last source built.
     */
    private MediaSource buildMediaSourceWithType(String url, int inferContentType){
        MediaSource mediaSource;
        Uri uri = Uri.parse(url);
        if (inferContentType == C.TYPE_DASH) {
            current_media_type = C.TYPE_DASH;
            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else if (inferContentType == C.TYPE_SS) {
            current_media_type = C.TYPE_SS;
            mediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else if (inferContentType == C.TYPE_HLS) {
            current_media_type = C.TYPE_HLS;
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            current_media_type = C.TYPE_OTHER;
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        return mediaSource;
    }

    /**
     * The listener is attached before prepare, so the first error or READY state is not missed.
     * The data source factory must exist before buildMediaSourceWithType runs. The overlay handler
     * and the back-press handler are created last, only once a player exists.
     */
    private void initPlayerWith(String stream_url){
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);

        player = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        player.addListener(this);
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "LiveTV_ExoPlayer"));


        final MediaSource mediaSource = buildMediaSourceWithType(stream_url, Util.inferContentType(Uri.parse(stream_url)));
        live_player_view.setPlayer(player);
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);


        if (!type.equalsIgnoreCase(Menu.Adult.toString())) {
            handler = new Handler();
            hideOverlayRunnable = new Runnable() {
                // Hides the channel overlay
                public void run() {
                    layout_live_overlay.setVisibility(View.GONE);
                }
            };
            // The first startHandler call shows the overlay for the starting channel as soon as
            // playback begins.
            startHandler();
        }

        handler_stop = new Handler();
        resetBackPressRunnable = new Runnable() {
            public void run() {
                is_pressed_back = false;
            }
        };
    }

    /**
     * A session is sent only if playback actually reached STATE_READY and the position is at least
     * limit_watch_time. Example: a position of 299999 ms finishes without sending anything, while
     * 300000 ms sends. Every path ends in finish(), either here or inside recordTV. The session is
     * the playing channel (play_*), not one only browsed in the overlay.
     * Integer.parseInt assumes play_channelID is numeric.
     */
    private void recordLiveTVToServer(){
        if (!str_start_time.isEmpty()){
            // For a live stream, the position is measured from the start of the prepared source.
            // After a channel switch, player.prepare starts again from zero, and str_start_time
            // is taken again at the new channel's first READY state.
            long cur_pos = player.getCurrentPosition();
            if (cur_pos >= limit_watch_time){
                // The programme title comes from the local guide database for the playing
                // channel's guide id. recordTV sends nothing and just finishes if this title is
                // empty.
                String cur_pro_title = databaseHelper.getCurrentProTitle(play_tvgID);
                ChannelModel channelModel = new ChannelModel();
                channelModel.setId(Integer.parseInt(play_channelID));
                channelModel.setTvgid(play_tvgID);
                channelModel.setChannel_name(play_channelName);
                recordTV(play_channelID, cur_pro_title, str_start_time, channelModel);
            }else{
                finish();
            }
        }else{
            finish();
        }
    }

    /**
     * Walks the guide rows in list order and takes the first row that Utils.checkIsCurrentPro
     * accepts as airing now; the next programme is simply the following row. For example, with
     * three rows and the second current, "Now" is row 1 and "Next" is row 2. If the last row is
     * current, "Next" stays "Empty".
     */
    private void showDetailsWith(String tvgID){

        ArrayList<ProgramModel> array_epg = databaseHelper.getEPGDataWith(tvgID);
        String cur_title = "Empty";
        String next_title = "Empty";
        String cur_pro_time = "Empty";
        String next_pro_time = "Empty";

        // If the channel has no guide rows, the text views keep whatever the previous channel
        // showed.
        if (array_epg.size() > 0){
            for (int i=0;i<array_epg.size();i++) {
                String pro_start_time = array_epg.get(i).getStart_time();
                String pro_end_time = array_epg.get(i).getEnd_time();
                if (Utils.checkIsCurrentPro(pro_start_time, pro_end_time)){
                    current_index = i;
                    cur_title = array_epg.get(i).getTitle();
                    cur_pro_time = Utils.convertTimeFormatToHHMM(pro_start_time, pro_end_time);
                    if (array_epg.size() > i + 1){
                        next_title = array_epg.get(i + 1).getTitle();
                        next_pro_time = Utils.convertTimeFormatToHHMM(array_epg.get(i + 1).getStart_time(), array_epg.get(i + 1).getEnd_time());
                    }
                    break;

                }
            }
            txt_now_pro.setText("Now: " + cur_title);
            txt_next_pro.setText("Next: " + next_title);
            txt_now_pro_time.setText(cur_pro_time);
            txt_next_pro_time.setText(next_pro_time);
        }
    }

    /**
     * Tapping OK releases the player and finishes with RESULT_OK. The dialog appears only after
     * all four stream types have failed.
     */
    private void playerErrorAlert(String message){
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.custom_dialog_singlebutton, null);
        final AlertDialog dialog = new AlertDialog.Builder(LiveTVDetailActivity.this).create();
        dialog.setView(dialogView);
        TextView txt_title = dialogView.findViewById(R.id.txt_title);
        TextView txt_message = dialogView.findViewById(R.id.txt_message);
        txt_title.setText("Error");
        txt_message.setText(message);
        Button btn_ok = dialogView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                player.removeListener(LiveTVDetailActivity.this);
                player.release();
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * This shows the overlay and schedules hideOverlayRunnable to hide it after dark_overlay_time (5000 ms). It does
     * nothing until initPlayerWith has created handler, or when the channel has no tvgID.
     */
    private void startHandler(){
        if (handler != null && tvgID != null && !tvgID.isEmpty()){
            showDetailsWith(tvgID);
            txt_channel_title.setText(channelName);
            layout_live_overlay.setVisibility(View.VISIBLE);
            handler.postDelayed(hideOverlayRunnable, dark_overlay_time);
        }
    }

    /**
     * Only cancels the scheduled hide; it does not hide the overlay itself.
     */
    private void stopHandler(){
        if (handler != null){
            handler.removeCallbacks(hideOverlayRunnable);
        }
    }

    /**
     * Requires a non-empty channel id, programme title and start time; otherwise it finishes at
     * once. On success, a local "ReloadLive" broadcast carries the type and the channel as JSON
     * for receivers in this process. Every response and every error ends with finish().
     */
    private void recordTV(final String channelId, final String showName, final String start, final ChannelModel channelModel){
        if (!channelId.isEmpty() && !showName.isEmpty() && !start.isEmpty()) {
            AndroidNetworking.post(API.LIVETV_RECORD)
                    .addHeaders("Accept", "application/json")
                    .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                    .addBodyParameter("start", start)
                    .addBodyParameter("channelid", channelId)
                    .addBodyParameter("showname", showName)
                    .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                    .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                    .setContentType("application/x-www-form-urlencoded")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    if (response.getString("result").equalsIgnoreCase("success")) {
                                        Intent refreshIntent = new Intent("ReloadLive");
                                        refreshIntent.putExtra("Type", type);
                                        refreshIntent.putExtra("Channel", gson.toJson(channelModel));
                                        localBroadcastManager.sendBroadcast(refreshIntent);
                                    }else{
                                        String str_error = response.getString("error");
                                        if (str_error.equalsIgnoreCase("Your snapp code is invalid")){
                                            Intent pinIntent = new Intent(LiveTVDetailActivity.this, PinCodeVerifyActivity.class);
                                            pinIntent.putExtra("KeepState", true);
                                            startActivity(pinIntent);
                                        }else{
                                            Utils.handleError(LiveTVDetailActivity.this, str_error);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Utils.handleError(LiveTVDetailActivity.this, "LiveTV record result parsing error.");
                                }
                            }
                            // Reached after success, after a server error and after a parse
                            // failure alike, so the activity never stays open waiting on this
                            // request.
                            finish();
                        }

                        @Override
                        public void onError(ANError anError) {
                            Utils.handleError(LiveTVDetailActivity.this, "Record LiveTV getting network error.");
                            finish();
                        }
                    });
        }else{
            finish();
        }
    }

    private void releasePlayer(){
        player.removeListener(this);
        player.release();
    }

    private void setUnClickableMode(){
        // The window stays untouchable until onDestroy clears the flag, which blocks taps during
        // the record request.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * The mode picks the source list: live channels for "EPG", live content for "Content". An
     * empty list or any other mode leaves the fields unchanged. With a non-empty list, the index
     * must be within its bounds.
     */
    private void refreshChannelData(int channel_index){
        if (mode.equalsIgnoreCase("EPG")) {
            if (BoxXApp.getArray_live_channel().size() > 0){
                channelID = String.valueOf(BoxXApp.getArray_live_channel().get(channel_index).getId());
                tvgID = BoxXApp.getArray_live_channel().get(channel_index).getTvg_id();
                channelName = BoxXApp.getArray_live_channel().get(channel_index).getName();
            }
        }else if (mode.equalsIgnoreCase("Content")){
            if (BoxXApp.getArray_live_content().size() > 0){
                channelID = String.valueOf(BoxXApp.getArray_live_content().get(channel_index).getId());
                tvgID = BoxXApp.getArray_live_content().get(channel_index).getTvg_id();
                channelName = BoxXApp.getArray_live_content().get(channel_index).getChannelName();
            }
        }
    }

    /**
     * Commits the browsed channel as the playing one; recordLiveTVToServer reports these values.
     */
    private void refreshPlayingChannelData(){
        play_channelID = channelID;
        play_tvgID = tvgID;
        play_channelName = channelName;
    }

    @Override
    public void onClick(View v) {
        // The arrows act only while the overlay is visible and change only the browsed channel,
        // not playback. Because a touch also reaches onUserInteraction, each tap restarts the
        // overlay's hide timer.
        if (!BoxXApp.isIsTV()) {
            switch (v.getId()) {
                case R.id.imgBtn_prev_arrow:
                    if (layout_live_overlay.getVisibility() == View.VISIBLE) {
                        if (current_channel_index > 0) {
                            current_channel_index--;
                            refreshChannelData(current_channel_index);
                            showDetailsWith(tvgID);
                            txt_channel_title.setText(channelName);
                        }
                    }
                    break;
                case R.id.imgBtn_next_arrow:
                    if (layout_live_overlay.getVisibility() == View.VISIBLE) {
                        if (mode.equalsIgnoreCase("EPG")) {
                            // Bounds come from the list for the current mode. For example, with 10
                            // channels and index 9, the next arrow does nothing.
                            if (current_channel_index < BoxXApp.getArray_live_channel().size() - 1) {
                                current_channel_index++;
                                refreshChannelData(current_channel_index);
                                showDetailsWith(tvgID);
                                txt_channel_title.setText(channelName);
                            }
                        }else if (mode.equalsIgnoreCase("Content")){
                            if (current_channel_index < BoxXApp.getArray_live_content().size() - 1) {
                                current_channel_index++;
                                refreshChannelData(current_channel_index);
                                showDetailsWith(tvgID);
                                txt_channel_title.setText(channelName);
                            }
                        }
                    }
                    break;
                case R.id.view_channel:
                    if (layout_live_overlay.getVisibility() == View.VISIBLE) {
                        // Tapping the channel that is already playing does nothing. Otherwise the
                        // browsed channel becomes the playing one and its path is fetched with
                        // isInitial false.
                        if (!play_channelID.equals(channelID)){
                            refreshPlayingChannelData();
                            GetChannelPath(channelID, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
