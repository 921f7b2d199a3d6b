/*
 * Turns a list of home columns into the home screen's vertical list of rows. Row 0 is a fixed
 * search bar with shortcut buttons, a clock and a scrolling news line. Row 1 shows the first
 * column as a horizontal menu, and each later row n shows column n - 1 as a horizontal content
 * strip with its own nested adapter. Adapter-wide flags (option mode, move mode, the row to focus,
 * the row being moved) are read on every bind, so changing them takes effect when rows are
 * redrawn. Clicks and button focus go out through the constructor's listeners, while focus in
 * nested lists turns option mode off and records the focused row.
 */
package org.tellarel.x.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.WebSiteActivity;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.enums.Option;
import org.tellarel.x.interfaces.ContentButtonFocusListener;
import org.tellarel.x.interfaces.ContentFocusListener;
import org.tellarel.x.interfaces.ItemFocusListener;
import org.tellarel.x.interfaces.MenuOptionClickListener;
import org.tellarel.x.interfaces.UnfoldStateListener;
import org.tellarel.x.model.HomeColumnModel;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;

/**
 * Rows are mapped by position rather than by data kind: getItemViewType returns the position
 * itself, so row 0 and row 1 get their own layouts and each position has a view type of its own.
 */
public class HomeItemAdapter extends RecyclerView.Adapter<HomeItemAdapter.CustomViewHolder> {

    private Context mContext;
    /**
     * A private copy of the caller's columns; entry 0 backs the menu row and entry n - 1 backs
     * content row n.
     */
    private ArrayList<HomeColumnModel> array_home;
    /**
     * One list object reused across binds and handed to each new HomeMenuItemAdapter; bindView
     * refills it from array_home entry 0.
     */
    private ArrayList<Object> array_menu;
    private HomeMenuItemAdapter menu_adapter;
    /**
     * isOption is the option mode in which row labels move beside the buttons and the buttons
     * shift right; isUnfold is the move mode started from the unfold button; isMoved marks a
     * pending focus request for the moved row.
     */
    private boolean isOption, isUnfold, isMoved;
    /**
     * index_row is the row that gets focus after a bind and starts at 1, the menu row; an
     * index_moved of -1 matches no row.
     */
    private int index_row = 1, index_moved = -1;
    /**
     * Shared by the adapter but assigned from the search row's holder, so it stays null until row
     * 0 has been created.
     */
    private TextClock txt_clock;
    private MenuOptionClickListener mListener;
    private ContentButtonFocusListener cbListener;
    private UnfoldStateListener uListener;
    /**
     * The content kind, passed to each content adapter and compared with the Menu names to choose
     * which details are shown.
     */
    private String type;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * The columns are copied into a new list, so later changes to the caller's list show only
     * after updateHome or refreshContent. Option mode, move mode and the pending move focus all
     * start off.
     */
    public HomeItemAdapter(Context mContext, ArrayList<HomeColumnModel> array_home,
                           String init_type, MenuOptionClickListener listener,
                           ContentButtonFocusListener buttonFocusListener,
                           UnfoldStateListener unfoldListener) {

        this.isOption = false;
        this.isUnfold = false;
        this.isMoved = false;

        // Each list is created here before use, so the clear calls that follow act on empty lists.
        this.array_home = new ArrayList<>();
        array_menu = new ArrayList<>();

        this.mContext = mContext;
        this.mListener = listener;

        this.array_home.clear();
        this.array_home.addAll(array_home);
        this.cbListener = buttonFocusListener;
        this.uListener = unfoldListener;

        this.array_menu.clear();

        this.type = init_type;

        this.localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    }


    /**
     * Replaces every column and the move state together, then redraws all rows so each bind sees
     * the new flags.
     */
    public void updateHome(ArrayList<HomeColumnModel> array_home, boolean isUnfold, int index_moved, boolean isMoved) {
        this.array_home.clear();
        this.array_home.addAll(array_home);
        this.isUnfold = isUnfold;
        this.index_moved = index_moved;
        this.isMoved = isMoved;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The layouts are inflated with a null parent, so their own root layout params are
        // dropped; these params give every row full width and its content's height.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);

        // The view type is the position (see getItemViewType), so 0 is the search row, 1 the menu
        // row and every higher value a content row. The search row's margins are raw pixels, not
        // dp.
        if (viewType == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_search, null);
            lp.setMargins(8, 0, 8, 8);
        }
        else if (viewType == 1) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_menu, null);
        }
        else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_content, null);
        }
        view.setLayoutParams(lp);
        return new CustomViewHolder(view, viewType);
    }

    /**
     * The news line runs an endless animation, so it is cancelled while row 0 is off screen and
     * started again when the row comes back. Holders without a news line have a null mAnimation
     * and are skipped.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull CustomViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder.getAdapterPosition() == 0) {
            if (holder.mAnimation != null) {
                holder.mAnimation.cancel();
                holder.txt_rss.clearAnimation();
            }
        }
    }

    /**
     * Restarts the news animation when row 0 is shown again; other rows have nothing to start
     * here.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull CustomViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder.getAdapterPosition() == 0) {
            if (holder.mAnimation != null) {
                holder.mAnimation.start();
                holder.txt_rss.startAnimation(holder.mAnimation);
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull CustomViewHolder holder) {
        super.onViewRecycled(holder);
        // A pooled holder is bound again before it is shown, and that bind registers anew.
        holder.unregisterFocusReceiver();
    }

    /**
     * Focus is requested after a 200 ms delay on a Handler tied to the calling thread, so the
     * request runs after the current layout pass. Only the row equal to index_row takes focus: in
     * option mode the whole row (never row 0), otherwise the menu list in row 1 or the content
     * list in a later row.
     */
    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder holder, final int position) {
        holder.bindView(position);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position == index_row) {
                    if (isOption) {
                        if (position > 0) {
                            holder.itemView.requestFocus();
                        }
                    } else {
                        if (index_row == 1) {
                            holder.menu_recyclerview.requestFocus();
                        } else if (index_row > 1) {
                            holder.content_recyclerview.requestFocus();
                        }
                    }
                }
            }
        }, 200);

        // In option mode, when a move has just been made, the row at index_moved takes focus at
        // once. isMoved is cleared first so the request happens only on the first such bind.
        if (!isUnfold && isOption && isMoved) {
            if (position == index_moved) {
                isMoved = false;
                holder.itemView.requestFocus();
            }
        }
    }

    /**
     * One more than the number of columns because row 0, the search bar, has no column behind it.
     * For example, 4 columns give 5 rows: search, menu, and content rows 2 to 4.
     */
    @Override
    public int getItemCount() {
        return array_home.size() + 1;
    }

    /**
     * Row 1 is redrawn so it picks up the new menu. bindView refills array_menu from array_home
     * entry 0, so the new menu is stored there too.
     */
    public void refreshMenu(ArrayList<Object> menu) {
        array_menu.clear();
        array_menu.addAll(menu);
        array_home.get(0).setCol_arraylist(menu);
        notifyItemChanged(1);
    }

    /**
     * Content rows 2 to size hold columns 1 to size - 1, so size - 1 rows are reported removed and
     * then inserted. For example, 5 old columns remove rows 2 to 5, and 7 new columns insert rows
     * 2 to 7. Row 1 is not notified even though column 0 is replaced.
     */
    public void refreshContent(ArrayList<HomeColumnModel> arrayList, String type) {
        this.type = type;
        notifyItemRangeRemoved(2, array_home.size() - 1);
        array_home.clear();
        array_home.addAll(arrayList);
        notifyItemRangeInserted(2, array_home.size() - 1);
    }

    /**
     * The chosen format is set as both the 12-hour and the 24-hour pattern, in the same way
     * bindView does it, so the device's own 12/24-hour setting does not override it.
     * txt_clock is set only when the search row is created, so this needs row 0 to have been built
     * first. Any other type string leaves the format unchanged.
     */
    public void refreshClock(String type) {
        if (type.equals(Constant.HOURS_12)) {
            txt_clock.setFormat12Hour(Constant.HOURS_FORMAT_12);
            txt_clock.setFormat24Hour(Constant.HOURS_FORMAT_12);
        } else if (type.equals(Constant.HOURS_24)) {
            txt_clock.setFormat12Hour(Constant.HOURS_FORMAT_24);
            txt_clock.setFormat24Hour(Constant.HOURS_FORMAT_24);
        }
    }

    /**
     * Shows the view and slides it in; fillAfter keeps the animation's last frame after it ends.
     */
    private void actionToRight(View view) {
        view.setVisibility(View.VISIBLE);
        Animation option_right = AnimationUtils.loadAnimation(mContext, R.anim.option_right);
        option_right.setFillAfter(true);
        view.startAnimation(option_right);
    }

    /**
     * Hides the view at once, with no matching exit animation.
     */
    private void actionToLeft(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Turns option mode on and redraws all rows only when it is off, so repeated calls do not
     * redraw again.
     */
    private void refreshOptionMode() {
        if (!isOption) {
            isOption = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Elevation 1 draws the focused button above its neighbours, and fillAfter keeps it scaled
     * until scaleDownCenter runs.
     */
    private void scaleUpCenter(View view) {
        view.setElevation(1);
        Animation scale_up_center = AnimationUtils.loadAnimation(mContext, R.anim.scale_up_center_1_3);
        scale_up_center.setFillAfter(true);
        view.startAnimation(scale_up_center);
    }

    /**
     * Returns the button to elevation 0 and plays the reverse scale, again keeping the end frame.
     */
    private void scaleDownCenter(View view) {
        view.setElevation(0);
        Animation scale_down_center = AnimationUtils.loadAnimation(mContext, R.anim.scale_down_center_1_3);
        scale_down_center.setFillAfter(true);
        view.startAnimation(scale_down_center);
    }

    /**
     * Changes the view's current layout params object in place. The cast needs the parent to give
     * MarginLayoutParams, or it throws ClassCastException.
     */
    private void setMarginLayout(View view, int marginStartDP) {
        int marginStart = Utils.dpToPixel(marginStartDP, mContext);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMarginStart(marginStart);
    }

    /**
     * The arguments run top, bottom, left, right, while View.setPadding takes left, top, right,
     * bottom; each value is converted from dp to pixels before it is passed on.
     */
    private void setPaddingWith(View view, int paddingTopDP, int paddingBottomDP,
                                int paddingLeftDP, int paddingRightDP) {
        int paddingTop = Utils.dpToPixel(paddingTopDP, mContext);
        int paddingBottom = Utils.dpToPixel(paddingBottomDP, mContext);
        int paddingLeft = Utils.dpToPixel(paddingLeftDP, mContext);
        int paddingRight = Utils.dpToPixel(paddingRightDP, mContext);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }


    /**
     * Because each position is its own type, RecyclerView reuses a holder only for the same
     * position, so a holder built as a menu row is never bound as a content row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * One holder class serves all three row kinds; the constructor finds only the views of its own
     * kind, so the fields of the other kinds stay null. It handles clicks and focus changes for
     * the buttons it registers.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        /**
         * The position last bound; menu and content rows read array_home at index_position - 1.
         */
        int index_position;
        /**
         * Every holder creates this view and a layout manager, but only the search row places
         * txt_rss and only content rows use layoutManager.
         */
        TextView txt_rss = new TextView(mContext);
        private LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);

        //Search

        ImageButton imgBtn_search, imgBtn_setting, imgBtn_help, imgBtn_support,
                imgBtn_news, imgBtn_extra, imgBtn_market, imgBtn_cancel;

        LinearLayout rss_layout;
        Animation mAnimation;

        //MenuView

        ImageButton imgBtn_option;
        TextView txt_option_menu, txt_option_menu_horizon;
        RecyclerView menu_recyclerview;


        ///ContentView

        ConstraintLayout layout_content;
        ImageButton imgBtn_content, imgBtn_navigate, imgBtn_unfold;
        TextView txt_content, txt_content_horizon;
        RecyclerView content_recyclerview;

        TextView txt_content_title;
        Group group_live_detail;
        TextView txt_content_description;
        TextView txt_content_channel_name;
        RatingBar ratingBar;

        // The "Focus_State" receiver the last bind registered on TV, unregistered by the next.
        BroadcastReceiver mBroadcastReceiver;

        /**
         * Removing the previous receiver before a new one is registered keeps only one
         * "Focus_State" receiver for each holder at any time.
         */
        void unregisterFocusReceiver() {
            if (mBroadcastReceiver != null) {
                localBroadcastManager.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        }

        /**
         * The view type passed in is the row's position, so this branch picks the row kind once
         * and for all for this holder.
         */
        private CustomViewHolder(View itemView, int viewType) {
            super(itemView);
            //1 Setup LayoutManager
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            //2 Construct Item
            if (viewType == 0) { // search
                imgBtn_search = itemView.findViewById(R.id.imgBtn_search);
                imgBtn_setting = itemView.findViewById(R.id.imgBtn_setting);
                imgBtn_help = itemView.findViewById(R.id.imgBtn_help);
                imgBtn_support = itemView.findViewById(R.id.imgBtn_support);
                imgBtn_news = itemView.findViewById(R.id.imgBtn_news);
                imgBtn_extra = itemView.findViewById(R.id.imgBtn_extra);
                imgBtn_market = itemView.findViewById(R.id.imgBtn_market);
                imgBtn_cancel = itemView.findViewById(R.id.imgBtn_cancel);
                txt_clock = itemView.findViewById(R.id.txt_clock);
                rss_layout = itemView.findViewById(R.id.rss_layout);

                imgBtn_search.setOnClickListener(this);
                imgBtn_setting.setOnClickListener(this);
                imgBtn_help.setOnClickListener(this);
                imgBtn_support.setOnClickListener(this);
                imgBtn_news.setOnClickListener(this);
                imgBtn_extra.setOnClickListener(this);
                imgBtn_market.setOnClickListener(this);
                imgBtn_cancel.setOnClickListener(this);

                // The news line is built only when the app has RSS text; otherwise mAnimation
                // stays null and the attach, detach and bind steps skip it.
                if (!BoxXApp.getRssText().isEmpty()) {

                    txt_rss.setText(BoxXApp.getRssText());
                    txt_rss.setTextColor(Color.WHITE);
                    txt_rss.setTextSize(20);
                    txt_rss.setGravity(Gravity.CENTER_VERTICAL);
                    txt_rss.setSingleLine(true);

                    // A MeasureSpec of 0 is UNSPECIFIED, so the measured size is the text's
                    // natural single-line size, which then becomes its fixed layout size.
                    txt_rss.measure(0, 0);
                    float rssWidth = txt_rss.getMeasuredWidth();
                    float rssHeight = txt_rss.getMeasuredHeight();

                    LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams((int) rssWidth,
                            (int) rssHeight, 1);

                    txt_rss.setLayoutParams(tvLayoutParams);

                    // The context must be an Activity here, or the cast throws ClassCastException.
                    Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();

                    float screenWidth = display.getWidth();

                    float logoWidth = Utils.dpToPixel(372, mContext);

                    float moveItemWidth = (float) (screenWidth * 0.3);

                    // The text starts this far right of its place. For a 1920 px wide screen at
                    // density 1: logoWidth is 372, moveItemWidth is 576, so startX is 1920 - 372 -
                    // 576 = 972.
                    float startX = screenWidth - logoWidth - moveItemWidth;

                    // Integer division makes longer text scroll for longer. A 30-character text
                    // gives (10 + 5) * 1000 = 15000 ms, and a 31-character text gives the same.
                    long duration = ((BoxXApp.getRssText().length() / 3) + 5) * 1000;

                    // The text moves from startX to minus its own width, so each cycle ends with
                    // the text fully left of its start, then restarts at a steady speed without
                    // end.
                    mAnimation = new TranslateAnimation(startX,
                            0.0f - rssWidth, 0.0f, 0.0f);
                    mAnimation.setInterpolator(new LinearInterpolator());
                    mAnimation.setDuration(duration);
                    mAnimation.setRepeatMode(Animation.RESTART);
                    mAnimation.setRepeatCount(Animation.INFINITE);

                    // The text view is added to the layout only once, when the holder is created;
                    // later binds only restart its animation.
                    rss_layout.addView(txt_rss);
                }
            } else if (viewType == 1) { // menu

                imgBtn_option = itemView.findViewById(R.id.imgBtn_option);
                txt_option_menu = itemView.findViewById(R.id.txt_option_menu);
                txt_option_menu_horizon = itemView.findViewById(R.id.txt_option_menu_horizon);
                menu_recyclerview = itemView.findViewById(R.id.home_item_recycler);

                // The menu list scrolls sideways with its own layout manager; the holder's
                // layoutManager field is not used by this row.
                LinearLayoutManager manager = new LinearLayoutManager(mContext);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                menu_recyclerview.setLayoutManager(manager);

            } else { // content

                layout_content = itemView.findViewById(R.id.content_item);
                imgBtn_content = itemView.findViewById(R.id.imgBtn_content);
                imgBtn_navigate = itemView.findViewById(R.id.imgBtn_navigate);
                imgBtn_unfold = itemView.findViewById(R.id.imgBtn_unfold);
                txt_content = itemView.findViewById(R.id.txt_content);
                txt_content_horizon = itemView.findViewById(R.id.txt_content_horizon);
                content_recyclerview = itemView.findViewById(R.id.item_content_recyclerView);

                LinearLayoutManager manager = new LinearLayoutManager(mContext);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                content_recyclerview.setLayoutManager(manager);

                txt_content_title = itemView.findViewById(R.id.txt_content_title);
                group_live_detail = itemView.findViewById(R.id.group_live_detail);
                txt_content_description = itemView.findViewById(R.id.txt_content_description);
                txt_content_channel_name = itemView.findViewById(R.id.txt_content_channel_name);
                ratingBar = itemView.findViewById(R.id.ratingBar);
            }
        }

        private void bindView(final int position) {

            // In move mode the row being moved is marked with the accent colour; every other case
            // resets to transparent, because a reused holder may still carry the accent.
            if(isUnfold) {
                if(position == index_moved) {
                    itemView.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
                } else {
                    itemView.setBackgroundColor(mContext.getResources().getColor(R.color.colorTransparent));
                }
            } else {
                itemView.setBackgroundColor(mContext.getResources().getColor(R.color.colorTransparent));
            }

            index_position = position;
            if (position == 0) {
                // The clock format comes from the "ClockType" preference, with 24-hour as the
                // default when nothing is stored.
                String hoursType = SharePrefUtil.getString(mContext, "ClockType", Constant.HOURS_24);

                if (hoursType.equals(Constant.HOURS_24)) {
                    txt_clock.setFormat12Hour(Constant.HOURS_FORMAT_24);
                    txt_clock.setFormat24Hour(Constant.HOURS_FORMAT_24);
                } else if (hoursType.equals(Constant.HOURS_12)) {
                    txt_clock.setFormat12Hour(Constant.HOURS_FORMAT_12);
                    txt_clock.setFormat24Hour(Constant.HOURS_FORMAT_12);
                }

                // The search button moves right in option mode, 105 dp instead of 35 dp, in line
                // with the 110 dp and 40 dp offsets of the lower rows.
                if (isOption)
                    setMarginLayout(imgBtn_search, 105);
                else
                    setMarginLayout(imgBtn_search, 35);

                // Left and right focus chains the top buttons in the order search, help, support,
                // news, extra, market, cancel, setting; down from any of them goes to the menu
                // list.
                imgBtn_search.setNextFocusDownId(R.id.home_item_recycler);
                imgBtn_search.setNextFocusRightId(R.id.imgBtn_help);

                imgBtn_help.setNextFocusRightId(R.id.imgBtn_support);
                imgBtn_help.setNextFocusLeftId(R.id.imgBtn_search);
                imgBtn_help.setNextFocusDownId(R.id.home_item_recycler);

                imgBtn_support.setNextFocusRightId(R.id.imgBtn_news);
                imgBtn_support.setNextFocusLeftId(R.id.imgBtn_help);
                imgBtn_support.setNextFocusDownId(R.id.home_item_recycler);

                imgBtn_news.setNextFocusRightId(R.id.imgBtn_extra);
                imgBtn_news.setNextFocusLeftId(R.id.imgBtn_support);
                imgBtn_news.setNextFocusDownId(R.id.home_item_recycler);

                imgBtn_extra.setNextFocusRightId(R.id.imgBtn_market);
                imgBtn_extra.setNextFocusLeftId(R.id.imgBtn_news);
                imgBtn_extra.setNextFocusDownId(R.id.home_item_recycler);

                imgBtn_market.setNextFocusLeftId(R.id.imgBtn_extra);
                imgBtn_market.setNextFocusRightId(R.id.imgBtn_cancel);
                imgBtn_market.setNextFocusDownId(R.id.home_item_recycler);

                imgBtn_cancel.setNextFocusRightId(R.id.imgBtn_setting);
                imgBtn_cancel.setNextFocusLeftId(R.id.imgBtn_market);
                imgBtn_cancel.setNextFocusDownId(R.id.home_item_recycler);

                // Right from setting, the last button, also leads to the menu list, and no left
                // target is set for the search button.
                imgBtn_setting.setNextFocusLeftId(R.id.imgBtn_cancel);
                imgBtn_setting.setNextFocusRightId(R.id.home_item_recycler);
                imgBtn_setting.setNextFocusDownId(R.id.home_item_recycler);

                // Binding row 0 again restarts the news line from its first frame.
                if (mAnimation != null) {
                    txt_rss.startAnimation(mAnimation);
                }
            } else if (position == 1) {

                // Both labels get the column name; option mode decides which of the two is
                // visible.
                txt_option_menu.setText(array_home.get(index_position - 1).
                        getOptionModel().getName());

                txt_option_menu_horizon.setText(array_home.get(index_position - 1).
                        getOptionModel().getName());

                String logoUrl = array_home.get(index_position - 1).getOptionModel().getImageurl();

                // Picasso resizes the logo to a 40 dp square and, with NO_CACHE and NO_STORE,
                // neither reads nor writes its memory cache. The menu icon stands in while loading
                // and on load errors, and an exception while setting up the request shows the same
                // icon.
                if (logoUrl != null && !logoUrl.isEmpty()) {
                    try {
                        Picasso.get()
                                .load(logoUrl)
                                .resize(Utils.dpToPixel(40, mContext), Utils.dpToPixel(40, mContext))
                                .placeholder(R.drawable.ic_menu)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .memoryPolicy(MemoryPolicy.NO_STORE)
                                .error(R.drawable.ic_menu)
                                .into(imgBtn_option);
                    } catch (Exception e) {
                        imgBtn_option.setImageResource(R.drawable.ic_menu);
                    }
                } else
                    imgBtn_option.setImageResource(R.drawable.ic_menu);

                imgBtn_option.setOnClickListener(this);
                imgBtn_option.setOnFocusChangeListener(this);

                // On TV each bind registers a new receiver in place of the one the last bind of this
                // holder registered. A "Focus_State" extra of false removes the button from focus.
                // A missing extra counts as true.
                if (BoxXApp.isIsTV()) {
                    unregisterFocusReceiver();
                    mBroadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            boolean isForeground = intent.getBooleanExtra("Focus_State", true);
                            if (isForeground) {
                                if (!imgBtn_option.isFocusable())
                                    imgBtn_option.setFocusable(true);
                            } else {
                                if (imgBtn_option.isFocusable())
                                    imgBtn_option.setFocusable(false);
                            }
                        }
                    };

                    localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("Focus_State"));
                }

                if (isOption) {
                    setMarginLayout(imgBtn_option, 110);
                    txt_option_menu.setVisibility(View.INVISIBLE);
                    actionToRight(txt_option_menu_horizon);
                } else {
                    setMarginLayout(imgBtn_option, 40);
                    txt_option_menu.setVisibility(View.VISIBLE);
                    actionToLeft(txt_option_menu_horizon);
                }

                // The menu items are taken from column 0 on every bind, so a menu stored by
                // refreshMenu is picked up here.
                array_menu.clear();
                array_menu.addAll(array_home.get(index_position - 1).getCol_arraylist());

                // A new menu adapter is made on every bind. Its focus callbacks make this row the
                // focus row and leave option mode, which redraws all rows; the padding widens on
                // focus and narrows on blur.
                menu_adapter = new HomeMenuItemAdapter(mContext, array_menu, new ItemFocusListener() {
                    @Override
                    public void onItemFocused(int in_position) {
                        index_row = index_position;
                        if (isOption) {
                            isOption = false;
                            notifyDataSetChanged();
                        }

                        // On TV the right padding stays 650 dp both on focus and on blur;
                        // elsewhere it is 80 dp on focus and 160 dp on blur, and focus adds 10 dp
                        // top and 30 dp bottom.
                        if(BoxXApp.isIsTV())
                            setPaddingWith(menu_recyclerview, 10, 30, 30, 650);
                        else
                            setPaddingWith(menu_recyclerview, 10, 30, 30, 80);
                    }

                    @Override
                    public void onItemUnFocused(int in_position) {
                        // On blur the top and bottom padding drop to 0 dp.
                        if(BoxXApp.isIsTV())
                            setPaddingWith(menu_recyclerview, 0, 0, 30, 650);
                        else
                            setPaddingWith(menu_recyclerview, 0, 0, 30, 160);
                    }
                });

                menu_recyclerview.setAdapter(menu_adapter);
            } else {
                txt_content.setText(array_home.get(index_position - 1).
                        getOptionModel().getName());

                txt_content_horizon.setText(array_home.get(index_position - 1).
                        getOptionModel().getName());

                String logoUrl = array_home.get(index_position - 1).getOptionModel().getImageurl();

                if (logoUrl != null && !logoUrl.isEmpty()) {
                    try {
                        Picasso.get()
                                .load(logoUrl)
                                .resize(Utils.dpToPixel(40, mContext), Utils.dpToPixel(40, mContext))
                                .placeholder(R.drawable.ic_menu)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .memoryPolicy(MemoryPolicy.NO_STORE)
                                .error(R.drawable.ic_menu)
                                .into(imgBtn_content);
                    } catch (Exception e) {
                        imgBtn_content.setImageResource(R.drawable.ic_menu);
                    }
                } else
                    imgBtn_content.setImageResource(R.drawable.ic_menu);

                imgBtn_content.setOnClickListener(this);
                imgBtn_content.setOnFocusChangeListener(this);

                imgBtn_navigate.setOnClickListener(this);
                imgBtn_navigate.setOnFocusChangeListener(this);

                imgBtn_unfold.setOnClickListener(this);
                imgBtn_unfold.setOnFocusChangeListener(this);

                // The same option-mode layout as the menu row. Leaving option mode also hides the
                // navigate button, while in option mode its visibility is left as it was.
                if (isOption) {
                    setMarginLayout(imgBtn_content, 110);
                    txt_content.setVisibility(View.INVISIBLE);
                    actionToRight(txt_content_horizon);
                } else {
                    setMarginLayout(imgBtn_content, 40);
                    txt_content.setVisibility(View.VISIBLE);
                    actionToLeft(txt_content_horizon);
                    imgBtn_navigate.setVisibility(View.GONE);
                }

                // The unfold button shows only on the row being moved while move mode is on, and
                // that row's navigate button is hidden; every other row hides unfold.
                if (isUnfold) {
                    if (index_position == index_moved) {
                        imgBtn_unfold.setVisibility(View.VISIBLE);
                        imgBtn_navigate.setVisibility(View.GONE);
                    } else {
                        imgBtn_unfold.setVisibility(View.GONE);
                    }
                } else {
                    imgBtn_unfold.setVisibility(View.GONE);
                }

                // This receiver toggles imgBtn_content the same way the menu row's receiver
                // toggles imgBtn_option.
                if (BoxXApp.isIsTV()) {
                    unregisterFocusReceiver();
                    mBroadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            boolean isForeground = intent.getBooleanExtra("Focus_State", true);
                            if (isForeground) {
                                if (!imgBtn_content.isFocusable())
                                    imgBtn_content.setFocusable(true);
                            } else {
                                if (imgBtn_content.isFocusable())
                                    imgBtn_content.setFocusable(false);
                            }
                        }
                    };

                    localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("Focus_State"));
                }

                //Set Up Adapter
                final HomeContentItemAdapter content_adapter = new HomeContentItemAdapter(mContext,
                        index_position - 1, array_home.get(index_position - 1).getCol_arraylist(),
                        type, new ContentFocusListener() {
                    @Override
                    public void onItemFocused(String channel_name, String title, String description,
                                              float rating) {

                        // Runs only while the detail group is hidden, so the details are filled on
                        // the first item focus after they were hidden. That focus also makes this
                        // row the focus row and leaves option mode.
                        if (group_live_detail.getVisibility() == View.GONE) {
                            if(BoxXApp.isIsTV())
                                setPaddingWith(content_recyclerview, 35, 35, 30, 500);
                            else
                                setPaddingWith(content_recyclerview, 35, 35, 30, 160);
                            group_live_detail.setVisibility(View.VISIBLE);
                            Animation fadein = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
                            fadein.setFillAfter(true);
                            txt_content_description.setText(description);
                            txt_content_description.setAnimation(fadein);
                            txt_content_channel_name.setAnimation(fadein);
                            // Movies and Series show the title in the channel-name view plus a
                            // rating bar; Apps show only the title; every other type shows the
                            // channel name with the title below it.
                            if (type.equalsIgnoreCase(Menu.Movies.toString())
                                    || type.equalsIgnoreCase(Menu.Series.toString())) {
                                txt_content_channel_name.setText(title);
                                ratingBar.setVisibility(View.VISIBLE);
                                ratingBar.setFocusable(false);
                                // The rating is halved before the bar shows it, so a rating of 7
                                // shows as 3.5.
                                ratingBar.setRating(rating / 2);
                                txt_content_title.setVisibility(View.GONE);
                                ratingBar.setAnimation(fadein);
                            } else if (type.equalsIgnoreCase(Menu.Apps.toString())) {
                                txt_content_channel_name.setText(title);
                            }else {
                                txt_content_channel_name.setText(channel_name);
                                txt_content_title.setVisibility(View.VISIBLE);
                                txt_content_title.setText(title);
                                txt_content_title.startAnimation(fadein);
                            }

                            index_row = index_position;
                            if (isOption) {
                                isOption = false;
                                notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onItemUnFocused() {
                        // Hides the detail group, the title and the rating, and shrinks the
                        // padding, but only when the group is visible, so a second blur does
                        // nothing.
                        if (group_live_detail.getVisibility() == View.VISIBLE) {
                            if(BoxXApp.isIsTV())
                                setPaddingWith(content_recyclerview, 0, 0, 30, 500);
                            else
                                setPaddingWith(content_recyclerview, 0, 0, 30, 160);
                            group_live_detail.setVisibility(View.GONE);
                            txt_content_title.setVisibility(View.GONE);
                            ratingBar.setVisibility(View.GONE);
                        }
                    }
                });

                // The shared layoutManager is attached here because the scroll listener below reads its
                // visible positions.
                content_recyclerview.setLayoutManager(layoutManager);
                // Listeners from earlier binds are removed so each bind leaves exactly one scroll
                // listener.
                content_recyclerview.clearOnScrollListeners();

                content_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            @NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        int lastTotalVisibleItems =
                                layoutManager.findLastCompletelyVisibleItemPosition();

                        // More content is asked for when scrolling stops with fewer than 4 items
                        // after the last fully visible one. For example, 20 items with item 16
                        // last fully visible gives 20 - 16 - 1 = 3, which loads more. When no item
                        // is fully visible the position is -1, so this holds only for lists of
                        // fewer than 4 items.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE
                                && (content_adapter.getItemCount()
                                - lastTotalVisibleItems - 1 < 4)) {
                            content_adapter.insertContent();
                        }
                    }
                });

                content_recyclerview.setAdapter(content_adapter);

                // Each bind starts with the details and rating hidden, so the first item focus
                // fills them in.
                group_live_detail.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);

            }
        }

        /**
         * Search, settings, menu and content clicks go to mListener as Option names. The help,
         * news, extra, market and cancel buttons open WebSiteActivity with the matching link in
         * the "webUrl" extra, and support sends a local "SupportApp" broadcast.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBtn_search)
                mListener.onMenuOptionClick(Option.Search.toString());
            else if (v.getId() == R.id.imgBtn_setting)
                mListener.onMenuOptionClick(Option.Settings.toString());
            else if (v.getId() == R.id.imgBtn_help) {
                Intent i = new Intent(mContext, WebSiteActivity.class);
                i.putExtra("webUrl", API.helpLink);
                mContext.startActivity(i);
            } else if (v.getId() == R.id.imgBtn_support) {
                Intent i = new Intent("SupportApp");
                localBroadcastManager.sendBroadcast(i);
            } else if (v.getId() == R.id.imgBtn_news) {
                Intent i = new Intent(mContext, WebSiteActivity.class);
                i.putExtra("webUrl", API.newsLink);
                mContext.startActivity(i);
            } else if (v.getId() == R.id.imgBtn_extra) {
                Intent i = new Intent(mContext, WebSiteActivity.class);
                i.putExtra("webUrl", API.ExtraLink);
                mContext.startActivity(i);
            } else if (v.getId() == R.id.imgBtn_market) {
                Intent i = new Intent(mContext, WebSiteActivity.class);
                i.putExtra("webUrl", API.marketLink);
                mContext.startActivity(i);
            } else if (v.getId() == R.id.imgBtn_cancel) {
                Intent i = new Intent(mContext, WebSiteActivity.class);
                i.putExtra("webUrl", API.cancelLink);
                mContext.startActivity(i);
            } else if (v.getId() == R.id.imgBtn_option) {
                mListener.onMenuOptionClick(Option.Menu.toString());
            } else if (v.getId() == R.id.imgBtn_content) {
                mListener.onMenuOptionClick(Option.Content.toString());
            } else if (v.getId() == R.id.imgBtn_navigate) {
                // Navigate only reveals the unfold button and moves focus to it; move mode starts
                // when unfold is clicked.
                imgBtn_unfold.setVisibility(View.VISIBLE);
                imgBtn_unfold.requestFocus();
            } else if (v.getId() == R.id.imgBtn_unfold) {
                // Unfold toggles move mode. Turning it on marks this row, hides navigate and
                // reports the row to uListener; turning it off hides the button and calls
                // finishMoveState. Only this row changes here, and the other rows read the new
                // isUnfold at their next bind.
                if (!isUnfold) {
                    isUnfold = true;
                    itemView.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
                    imgBtn_navigate.setVisibility(View.GONE);
                    uListener.enableMoveState(index_position);
                } else {
                    isUnfold = false;
                    imgBtn_unfold.setVisibility(View.GONE);
                    uListener.finishMoveState();
                }
            }
        }

        /**
         * Every button with this listener makes its row the focus row, including navigate and
         * unfold. Only the option and content buttons scale and report focus to cbListener.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            index_row = index_position;
            if (v.getId() == R.id.imgBtn_option) {
                if (hasFocus) {
                    scaleUpCenter(v);
                    cbListener.onButtonFocused(index_position);
                } else
                    scaleDownCenter(v);
            } else if (v.getId() == R.id.imgBtn_content) {
                if (hasFocus) {
                    scaleUpCenter(v);
                    cbListener.onButtonFocused(index_position);
                } else
                    scaleDownCenter(v);
            }
        }
    }
}
