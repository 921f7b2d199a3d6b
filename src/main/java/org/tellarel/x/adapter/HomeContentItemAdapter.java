/*
 * Shows one home-screen row of tiles whose content kind string decides how each element is cast:
 * MovieItemModel for movies and series, AppModel for apps, KodiModel for Kodi, and ContentModel
 * for everything else. Each ItemViewHolder draws its tile's image and guide or progress data,
 * enlarges the tile on focus and reports focus to the ContentFocusListener. Clicks open a detail
 * activity or send a local broadcast. Live tiles other than Adult start a delayed preview: it
 * fetches the channel's stream path over HTTP and plays it in the tile through the adapter's one
 * ExoPlayerManager. On non-TV devices focus is emulated with taps and local broadcasts, tracked in
 * current_active_item_holder; on TV a broadcast toggles whether tiles can take focus.
 */
package org.tellarel.x.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.LiveTVDetailActivity;
import org.tellarel.x.activity.media.MoviesDetailActivity;
import org.tellarel.x.custom.ExoPlayerManager;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.interfaces.ContentFocusListener;
import org.tellarel.x.model.AppModel;
import org.tellarel.x.model.ContentModel;
import org.tellarel.x.model.KodiModel;
import org.tellarel.x.model.LiveTVChannelDetailModel;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.utils.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeContentItemAdapter extends RecyclerView.Adapter<HomeContentItemAdapter.ItemViewHolder> {
    /**
     * The list the row actually displays, which may hold the source data several times over;
     * positions handed to holders index into this list.
     */
    private ArrayList<Object> array_content = new ArrayList<>();
    /**
     * One copy of the constructor's data, kept so insertContent can append another full round.
     */
    private ArrayList<Object> arrayUnit = new ArrayList<>();
    private ContentFocusListener mListener;
    private Context mContext;
    /**
     * This row's index, sent in and compared against the content_has_focus broadcasts so a tap in
     * another row can clear emulated focus here.
     */
    private int index_content;
    /**
     * Compared case-insensitively against Menu names to pick the model class, bind layout and
     * click action.
     */
    private String type;
    /**
     * A single player shared by every holder of this adapter, so the stop posted by any tile stops
     * whatever preview is running in the row.
     */
    private ExoPlayerManager playerManager;

    Gson gson = new Gson();
    /**
     * On non-TV devices, the holder of this adapter that last took emulated focus; all holders of
     * the adapter read and replace it.
     */
    private ItemViewHolder current_active_item_holder;

    /**
     * Sizes are in dp and go through Utils.dpToPixel; the scaled pair is 1.5 times the normal pair
     * (230 to 345, 130 to 195) and sizes the preview surface, while the normal pair sizes the
     * loaded image.
     */
    int scaledTileHeight = 195;
    int scaledTileWidth = 345;
    int normalTileHeight = 130;
    int normalTileWidth = 230;


    public HomeContentItemAdapter(Context context, int content_index, ArrayList<Object> data, String live_type, ContentFocusListener listener) {
        mContext = context;
        mListener = listener;
        type = live_type;
        array_content.clear();
        array_content.addAll(data);
        index_content = content_index;
        arrayUnit.clear();
        arrayUnit.addAll(data);
        // Repeat short lists so the row holds at least four tiles
        if (!data.isEmpty() && data.size() < 4){
            // Integer division picks the number of extra copies: 1 item gives factor 4 and 5
            // tiles, 2 items give 2 and 6 tiles, 3 items give 1 and 6 tiles; the isEmpty check
            // keeps a zero size out of the divisor.
            int factor = 4 / data.size();
            for (int i = 0; i< factor; i++){
                array_content.addAll(data);
            }
        }
        playerManager = new ExoPlayerManager(mContext);
    }

    /**
     * Appends one more full copy of the source data; with 3 source items and 6 showing, a call
     * adds positions 6 to 8.
     */
    public void insertContent(){
        int start = array_content.size();
        array_content.addAll(arrayUnit);
        // The appended round is announced as one inserted range after the old last item.
        notifyItemRangeInserted(start, arrayUnit.size());
        }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent the inflated root gets no LayoutParams from the RecyclerView at
        // inflate time, so the RecyclerView assigns defaults when it adds the view.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_content, null);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The holder keeps the position so later focus, click and preview callbacks can look the
        // item up again.
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return array_content.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {

        /**
         * Adapter position from the last bind; the play runnable, focus handling and clicks all
         * read it at the moment they run.
         */
        private int index_position;
        ConstraintLayout content_item;
        ImageView img_content_item, img_content_overlay;
        ProgressBar progress_movie;
        PlayerView live_player_view;

        TextView txt_pro_name, txt_pro_time;
        private LocalBroadcastManager localBroadcastManager;
        Handler handler;
        Runnable runnable_play, runnable_stop;
        String live_path = "";
        ConstraintLayout mask_layout;

        /**
         * Used only on non-TV devices, where it marks a tile that has been tapped once and so
         * should open on the next tap.
         */
        private boolean isFocused = false;
        // Set while a live preview is wanted on this tile: from the delayed start until the stop.
        private boolean isPreviewWanted = false;

        private ItemViewHolder(View itemView) {
            super(itemView);

            content_item = itemView.findViewById(R.id.item_home_content);
            content_item.setFocusable(true);

            img_content_item = itemView.findViewById(R.id.img_content_item);
            img_content_overlay = itemView.findViewById(R.id.img_content_overlay);

            progress_movie = itemView.findViewById(R.id.progressBar_movie);
            live_player_view = itemView.findViewById(R.id.live_player_view);
            mask_layout = itemView.findViewById(R.id.mask_layout);
            txt_pro_name = itemView.findViewById(R.id.txt_pro_name);
            txt_pro_time = itemView.findViewById(R.id.txt_pro_time);

            itemView.setOnFocusChangeListener(this);
            itemView.setOnClickListener(this);

            // Each holder registers its own receivers while its tile is in a window and
            // unregisters them when the tile leaves it (Utils.registerWhileAttached).
            localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

            // The handler runs the delayed play and the stop on the thread that builds the holder.
            handler = new Handler();
            // Enlarges the video surface to the scaled tile size and shifts it up 50 px, then
            // requests the stream path; the channel id is read when the runnable runs, so a holder
            // rebound during the delay previews its new item.
            runnable_play = new Runnable() {
                @Override
                public void run() {
                    live_player_view.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams videoSurfaceParams = live_player_view.getVideoSurfaceView().getLayoutParams();
                    live_player_view.getVideoSurfaceView().setY(-50);
                    videoSurfaceParams.width = Utils.dpToPixel(scaledTileWidth, mContext);
                    videoSurfaceParams.height = Utils.dpToPixel(scaledTileHeight, mContext);
                    live_player_view.getVideoSurfaceView().requestLayout();

                    String channelId = String.valueOf(((ContentModel) array_content.get(index_position)).getId());
                    getChannelPath(channelId);

                }
            };
            runnable_stop = new Runnable() {
                @Override
                public void run() {
                    playerManager.stopVideoPlayer();
                }
            };

            // Non-TV devices get receivers that clear emulated focus; TV devices get one that
            // toggles focusability instead.
            if (!BoxXApp.isIsTV()){
                BroadcastReceiver receiver_custom_focus = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A broadcast without the extra is treated as row 1.
                        int current_focused = intent.getIntExtra("content_has_focus",1);
                        // A tap in this same row carries this row's index and is ignored here,
                        // because customFocusChange handles focus within the row itself.
                        if (current_focused != index_content) {
                            if (current_active_item_holder != null) {
                                if (current_active_item_holder.isFocused) {
                                    current_active_item_holder.onFocusChange(current_active_item_holder.itemView, false);
                                }
                            }
                        }
                    }

                };

                // Any menu focus broadcast drops emulated focus in this row, with no row check.
                BroadcastReceiver receiver_menu_focus = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (current_active_item_holder != null) {
                            if (current_active_item_holder.isFocused) {
                                current_active_item_holder.onFocusChange(current_active_item_holder.itemView, false);
                            }
                        }
                    }
                };

                Utils.registerWhileAttached(itemView, receiver_custom_focus, "content_has_focus");
                Utils.registerWhileAttached(itemView, receiver_menu_focus, "menu_has_focus");
            }
            else {
                BroadcastReceiver receiver_focus_state = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing extra counts as true, which leaves the tile focusable.
                        boolean focus_state = intent.getBooleanExtra("Focus_State", true);

                        if (focus_state){
                            if (!itemView.isFocusable()){
                                itemView.setFocusable(true);
                            }
                        }
                        else {
                            if (itemView.isFocusable()){
                                itemView.setFocusable(false);
                            }
                        }
                    }
                };

                Utils.registerWhileAttached(itemView, receiver_focus_state, "Focus_State");
            }
        }

        private void bindView(int position) {
            index_position = position;
            String img_url = "";

            if (type.equalsIgnoreCase(Menu.Movies.toString())){
                mask_layout.setVisibility(View.GONE);

                MovieItemModel item = (MovieItemModel)array_content.get(position);
                img_url = item.getImage_path();

                // The bar is hidden when the length is exactly "00:00:00" or the break time is
                // "fully"; otherwise it shows the played share.
                if (item.getLength().equalsIgnoreCase("00:00:00") || item.getBreakTime().equalsIgnoreCase("fully")) {
                    progress_movie.setVisibility(View.GONE);
                } else {
                    // Both times go through Utils.getPlayedMilliTime, so the ratio is a percentage
                    // of played time, e.g. 30 minutes into 120 gives 25. A length that converts to
                    // zero ms would divide by zero here; only the literal "00:00:00" is screened
                    // out above.
                    long percent = (Utils.getPlayedMilliTime(item.getBreakTime()) * 100) / Utils.getPlayedMilliTime(item.getLength());
                    int progress = (int) percent;
                    if (progress < 1 && percent > 0) {
                        progress = 1;
                    }
                    progress_movie.setVisibility(View.VISIBLE);
                    progress_movie.setProgress(progress);
                }

            }else if (type.equalsIgnoreCase(Menu.Series.toString())){
                mask_layout.setVisibility(View.GONE);

                MovieItemModel item = (MovieItemModel)array_content.get(position);
                img_url = item.getImage_path();

            }
            else if (type.equalsIgnoreCase(Menu.Apps.toString())){
                mask_layout.setVisibility(View.GONE);

                AppModel item = (AppModel)array_content.get(position);
                img_url = item.getImage();
            }
            else if (type.equalsIgnoreCase(Menu.Kodi.toString())){
                mask_layout.setVisibility(View.GONE);

                KodiModel item = (KodiModel)array_content.get(position);
                img_url = item.getImage();
            }
            else {


                // Adult tiles hide the guide mask; other live tiles fill it with the program name
                // and time, and an empty string shows the "No guide data" text instead.
                if (type.equalsIgnoreCase(Menu.Adult.toString())){
                    mask_layout.setVisibility(View.GONE);
                }else {
                    String program_name = ((ContentModel) array_content.get(position)).getTitle();
                    String program_start_time = ((ContentModel) array_content.get(position)).getStart_time();
                    String program_end_time = ((ContentModel) array_content.get(position)).getEnd_time();

                    if (program_name.isEmpty()) {
                        txt_pro_name.setText("No guide data");
                    } else {
                        txt_pro_name.setText(program_name);
                    }
                    if (program_start_time.isEmpty() || program_end_time.isEmpty()) {
                        txt_pro_time.setText("No guide data");
                    } else {
                        txt_pro_time.setText(Utils.convertTimeFormatToHHMM(program_start_time, program_end_time));
                    }
                }

                img_url = ((ContentModel) array_content.get(position)).getImgUrl();
            }

            // The request is resized to the normal tile size in pixels, and NO_CACHE plus NO_STORE
            // make Picasso skip both reading and writing its memory cache. The banner is both the
            // placeholder and the error image. The overlay is hidden on every path.
            if (img_url != null && !img_url.isEmpty()) {
                try {
                    Picasso.get().load(img_url)
                            .resize(Utils.dpToPixel(normalTileWidth, mContext), Utils.dpToPixel(normalTileHeight, mContext))
                            .placeholder(R.drawable.banner)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_STORE)
                            .error(R.drawable.banner)
                            .into(img_content_item);

                    img_content_overlay.setVisibility(View.GONE);

                } catch (Exception e) {
                    // Exceptions thrown while the request is being built fall back to the banner
                    // here; failures during the load itself show the error drawable instead.
                    img_content_item.setImageResource(R.drawable.banner);
                    img_content_overlay.setVisibility(View.GONE);
                }
            } else {
                img_content_item.setImageResource(R.drawable.banner);
                img_content_overlay.setVisibility(View.GONE);
            }

        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // The rating stays 0 for every kind except movies and series.
            float content_rating = 0f;
            if (hasFocus){
                if (!BoxXApp.isIsTV()){
                    isFocused = true;
                }
                else {
                    Intent intent_focused = new Intent("Focused_Content");
                    intent_focused.putExtra("Focused_Content", true);
                    localBroadcastManager.sendBroadcast(intent_focused);
                }

                // Elevation 1 lifts the tile over its neighbours, and fillAfter keeps it at the
                // scaled-up size after the animation ends until the scale-down animation replaces
                // it.
                view.setElevation(1);
                Animation pop = AnimationUtils.loadAnimation(mContext, R.anim.scale_up_left_1_5);
                pop.setFillAfter(true);
                view.startAnimation(pop);

                String chname = "";
                String item_title = "";
                String item_description = "";

                if (type.equalsIgnoreCase(Menu.Movies.toString()) || (type.equalsIgnoreCase(Menu.Series.toString()))) {
                    MovieItemModel item = (MovieItemModel)array_content.get(index_position);
                    item_title = item.getTitle();
                    item_description = item.getDescription();
                    content_rating = item.getRating();
                }else if (type.equalsIgnoreCase(Menu.Kodi.toString())) {
                    KodiModel item = (KodiModel)array_content.get(index_position);
                    chname = item.getName();
                    // For Kodi the last-updated value is what the listener receives as the title.
                    item_title = item.getLastUpdated();
                    item_description = item.getDescription();
                }
                else if (type.equalsIgnoreCase(Menu.Apps.toString())) {
                    AppModel item = (AppModel)array_content.get(index_position);
                    item_title = item.getName();
                    item_description = item.getDescription();
                }
                else {
                    ContentModel item = (ContentModel)array_content.get(index_position);
                    chname = item.getChannelName();
                    item_title = item.getTitle();
                    item_description = item.getDescription();
                    // Only live kinds other than Adult schedule a preview; the others just report
                    // their text.
                    if (!type.equalsIgnoreCase(Menu.Adult.toString())){
                        startPlayerHandler();
                    }
                }

                // Fields that the item's kind does not fill reach the listener as empty strings.
                mListener.onItemFocused(chname, item_title, item_description, content_rating);
            } else {
                if (!BoxXApp.isIsTV()){
                    // This clears the flag on the row's active holder; the receivers and
                    // customFocusChange call this method on that holder, so there it is the same
                    // tile.
                    if (current_active_item_holder != null) {
                        current_active_item_holder.isFocused = false;
                    }
                }

                // Every kind except movies and series posts a stop, including Apps, Kodi and
                // Adult, which never start a preview; the stop acts on the shared player.
                if (!type.equalsIgnoreCase(Menu.Movies.toString()) && !type.equalsIgnoreCase(Menu.Series.toString())){
                    stopPlayerHandler();
                }

                view.setElevation(0);
                Animation un_pop = AnimationUtils.loadAnimation(mContext, R.anim.scale_down_left_1_5);
                un_pop.setFillAfter(true);
                view.startAnimation(un_pop);

                mListener.onItemUnFocused();
            }
        }

        @Override
        public void onClick(View v) {
            // On TV one click opens the item; on other devices the first tap only focuses the tile
            // and a second tap opens it.
            if (BoxXApp.isIsTV()){
                onclickMedia();
            }
            else {
                if (isFocused){
                    onclickMedia();
                }
                else {
                    customFocusChange(v);
                }
            }
        }

        private void onclickMedia(){
            if (type.equalsIgnoreCase(Menu.Movies.toString()) || type.equalsIgnoreCase(Menu.Series.toString())) {

                MovieItemModel content = (MovieItemModel)array_content.get(index_position);
                Intent intent = new Intent(mContext, MoviesDetailActivity.class);
                intent.putExtra("Type", type);
                // The whole item travels to the detail screen as a Gson JSON string.
                intent.putExtra("Movie", gson.toJson(content));
                mContext.startActivity(intent);
            } else if (type.equalsIgnoreCase(Menu.Apps.toString())) {
                AppModel app_item = (AppModel)array_content.get(index_position);
                String packageName = app_item.getPackageName();
                String apk_url = app_item.getUrl();
                // The version text must parse as an int; otherwise Integer.parseInt throws before
                // any broadcast is sent.
                int web_version = Integer.parseInt(app_item.getVersionnumber());


                Intent intent_app = new Intent("APP_download");
                intent_app.putExtra("packageName", packageName);
                intent_app.putExtra("apk_url", apk_url);
                intent_app.putExtra("web_version", web_version);
                intent_app.putExtra("app", gson.toJson(app_item));
                // The download itself is left to whichever receiver listens for APP_download.
                localBroadcastManager.sendBroadcast(intent_app);
            } else if (type.equalsIgnoreCase(Menu.Kodi.toString())) {
                KodiModel item = (KodiModel)array_content.get(index_position);

                Intent intent_build = new Intent("kodi_build");
                intent_build.putExtra("Kodi_Name", item.getName());
                intent_build.putExtra("URL", item.getUrl());
                intent_build.putExtra("Last_updated", item.getLastUpdated());
                localBroadcastManager.sendBroadcast(intent_build);
            }  else {
                if (!type.equalsIgnoreCase(Menu.Adult.toString())){
                    // Any pending or running preview is stopped before the detail screen opens.
                    stopPlayerHandler();
                }

                Intent intent = new Intent(mContext, LiveTVDetailActivity.class);
                // The full displayed list, repeats included, is handed over through BoxXApp, so
                // ChannelIndex is a position in that list and not in the source data.
                BoxXApp.setArray_live_content(array_content);
                intent.putExtra("Type", type);
                intent.putExtra("ChannelIndex", index_position);
                intent.putExtra("Mode", "Content");
                mContext.startActivity(intent);
            }
        }

        /**
         * The broadcast goes first so that other rows drop their focus. Next, a different focused
         * holder in this row loses focus, and then this tile gains it. Holders are compared by
         * position, so two copies of the same item are treated as different tiles.
         */
        private void customFocusChange(View view){
            Intent intent_focus = new Intent("content_has_focus");
            intent_focus.putExtra("content_has_focus", index_content);
            localBroadcastManager.sendBroadcast(intent_focus);

            if (current_active_item_holder == null) {
                current_active_item_holder = this;
            } else {
                if (current_active_item_holder.index_position != index_position) {
                    if (current_active_item_holder.isFocused) {
                        current_active_item_holder.onFocusChange(current_active_item_holder.itemView, false);
                    }
                }
            }

            onFocusChange(view, true);

            current_active_item_holder = this;
        }

        private boolean isNeedUpdate(String packageName, int version_code){
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);

                int phone_version;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    phone_version = (int) pInfo.getLongVersionCode();
                }
                else {
                    phone_version = pInfo.versionCode;
                }

                if (phone_version < version_code){
                    return true;
                }else {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return false;
        }


        private void getChannelPath(String channelId) {

            // Posts the channel id as a form-encoded body and expects a result of "success" with a
            // data array whose first element holds the channel details.
            AndroidNetworking.post(API.GET_LIVE_TV_CHANNEL_DATA_URL)
                    .addHeaders("Accept", "application/json")
                    .addBodyParameter("api_token", "YOUR_API_TOKEN")
                    .addBodyParameter("channelid", channelId)
                    .setContentType("application/x-www-form-urlencoded")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response != null && response.getString("result").equalsIgnoreCase("success")) {
                                    JSONArray data_array = response.getJSONArray("data");

                                    // An empty data array makes this call throw, which lands in
                                    // the catch below and hides the player view.
                                    String item = data_array.get(0).toString();

                                    LiveTVChannelDetailModel channelDetailModel = gson.fromJson(item, LiveTVChannelDetailModel.class);

                                    live_path = channelDetailModel.getPath();

                                    // The response may arrive after focus has moved on; the stream
                                    // is started only if no stop has run since the request.
                                    if (isPreviewWanted) {
                                        playerManager.initPlayerWith(live_path, live_player_view);
                                    } else {
                                        live_player_view.setVisibility(View.GONE);
                                    }

                                }
                            } catch (Exception e) {
                                // Parse failures hide the view and post a stop for every kind
                                // except Adult.
                                e.printStackTrace();
                                if (!type.equalsIgnoreCase(Menu.Adult.toString())){
                                    live_player_view.setVisibility(View.GONE);
                                    stopPlayerHandler();
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A failed request gets the same handling as a parse failure: for
                            // every kind except Adult the view is hidden and a stop is posted.
                            if (!type.equalsIgnoreCase(Menu.Adult.toString())){
                                live_player_view.setVisibility(View.GONE);
                                stopPlayerHandler();
                            }

                        }
                    });
        }

        private void startPlayerHandler() {
            if (handler != null) {
                isPreviewWanted = true;
                // The tile must keep focus for 3000 ms before runnable_play runs; losing focus
                // sooner removes it through stopPlayerHandler.
                handler.postDelayed(runnable_play, 3000);
            }
        }

        private void stopPlayerHandler() {
            if (handler != null) {
                // Removing the pending start before posting the stop keeps a delayed play from
                // firing after the tile has lost focus, and clearing the flag keeps a channel
                // reply still on its way from starting the stream.
                isPreviewWanted = false;
                handler.removeCallbacks(runnable_play);
                // The stop is posted instead of run directly, so it runs on the handler thread
                // after anything already queued there.
                handler.post(runnable_stop);
            }
        }
    }
}
