/*
 * Shows the poster images of one search result row and reports focus changes to that row through a
 * ContentFocusListener. Focus scales an item up and hands its title, description and rating to the
 * listener; losing focus scales it back and tells the listener. On TV a click opens
 * MoviesDetailActivity with the item as JSON. On other devices the first click only marks the item
 * focused and broadcasts this row's index so other rows drop their focus; a later click opens it.
 * current_active_holder, shared by all holders of one adapter, records which item counts as
 * focused.
 */
package org.tellarel.x.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.MoviesDetailActivity;
import org.tellarel.x.interfaces.ContentFocusListener;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.utils.Utils;

public class SearchResultContentAdapter extends RecyclerView.Adapter<SearchResultContentAdapter.CustomViewHolder> {

    private ArrayList<MovieItemModel> array_movies = new ArrayList<>();
    private String type;
    private Context mContext;

    private ContentFocusListener mListener;

    /**
     * The holder treated as focused on non-TV devices. customFocusedMedia sets it, and the
     * broadcast receiver reads it to drop focus.
     */
    private CustomViewHolder current_active_holder;
    /**
     * This row's position in the enclosing search result list, sent with the focus broadcast and
     * compared against it.
     */
    private int index_media;


    public SearchResultContentAdapter(Context context,int index, String type, ArrayList<MovieItemModel> array_movies
    , ContentFocusListener listener) {
        mContext = context;
        this.type = type;
        mListener = listener;
        this.array_movies.clear();
        this.array_movies.addAll(array_movies);

        index_media = index;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_home_content, null);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return array_movies.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener{
        ConstraintLayout content_item;
        ImageView img_content_item;

        /**
         * Set true only on non-TV devices while the item counts as focused; it decides whether a
         * click opens the item or only focuses it.
         */
        private boolean isFocused = false;
        int index_position;

        private LocalBroadcastManager localBroadcastManager;

        public CustomViewHolder(View view){
            super(view);
            content_item = view.findViewById(R.id.item_home_content);
            content_item.setFocusable(true);
            img_content_item = view.findViewById(R.id.img_content_item);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);

            // On non-TV devices every holder that gets created has a receiver, registered while
            // its item is attached to a window and unregistered when it is detached.
            if (!BoxXApp.isIsTV()){
                localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                // Drops the focus here when an item of another result row gets focused
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing extra reads as 0, the first row's index.
                        int index = intent.getIntExtra("search_content_has_focus",0);
                        if (index != index_media){
                            if (current_active_holder != null && current_active_holder.isFocused){
                                onFocusChange(current_active_holder.itemView, false);
                            }
                        }
                    }
                };
                Utils.registerWhileAttached(view, receiver, "search_content_has_focus");
            }
        }

        private void bindView(int index_pos){
            index_position = index_pos;

            // The path must not be null; an empty path goes straight to the banner and no request
            // is made.
            String path = array_movies.get(index_position).getImage_path();
            if (!path.isEmpty()) {
                try {
                    // The image is resized to 180 by 100 dp in pixels; the placeholder shows while
                    // loading and the banner shows if loading fails.
                    Picasso.get()
                            .load(path)
                            .resize(Utils.dpToPixel(180, mContext), Utils.dpToPixel(100, mContext))
                            .placeholder(R.drawable.img_load)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_STORE)
                            .error(R.drawable.banner)
                            .into(img_content_item);
                } catch (Exception exception) {
                    // Exceptions thrown while building or starting the request fall back to the
                    // same banner.
                    img_content_item.setImageResource(R.drawable.banner);
                }
            } else {
                img_content_item.setImageResource(R.drawable.banner);
            }
        }

        @Override
        public void onClick(View v) {
            // On TV a click always opens the item. Elsewhere, the first click on an unfocused item
            // only focuses it, and the next click opens it.
            if (BoxXApp.isIsTV()) {
                gotoMediaPlayer();
            } else {
                if (isFocused) {
                    gotoMediaPlayer();
                } else {
                    customFocusedMedia(v);
                }
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // isFocused stays false on TV, so there it never affects clicks.
                if (!BoxXApp.isIsTV())
                    isFocused = true;
                v.setElevation(1.0f);
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_up_left_1_5);
                animation.setFillAfter(true);
                v.startAnimation(animation);

                String title = array_movies.get(index_position).getTitle();
                String description = array_movies.get(index_position).getDescription();
                float rating = array_movies.get(index_position).getRating();
                // An empty name is always sent, so listeners never get a name from here.
                String name = "";
                mListener.onItemFocused(name, title, description, rating);

            } else {
                // The flag cleared belongs to current_active_holder. When customFocusedMedia or
                // the receiver calls this with the old holder's view, that holder is the old one.
                if (!BoxXApp.isIsTV() && current_active_holder != null)
                    current_active_holder.isFocused = false;
                v.setElevation(0f);
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_down_left_1_5);
                animation.setFillAfter(true);
                v.startAnimation(animation);

                // With SearchResultAdapter's listener, this hides the row's detail group and
                // removes the extra vertical padding.
                mListener.onItemUnFocused();
            }
        }

        private void gotoMediaPlayer() {
            Gson gson;
            MovieItemModel model;

            gson = new Gson();
            model = array_movies.get(index_position);
            Intent intent = new Intent(mContext, MoviesDetailActivity.class);
            intent.putExtra("Type", type);
            intent.putExtra("Movie", gson.toJson(model));
            mContext.startActivity(intent);
        }

        private void customFocusedMedia(View v) {
            // Tells the other rows' receivers to drop their focus; this row's receivers ignore it
            // because the index matches.
            Intent intent = new Intent("search_content_has_focus");
            intent.putExtra("search_content_has_focus", index_media);
            localBroadcastManager.sendBroadcast(intent);

            if (current_active_holder == null)
                current_active_holder = this;
            else {
                // Example: item 2 is active and focused and item 5 is clicked, so item 2 is scaled
                // down and its flag cleared before item 5 is scaled up. A click on the active item
                // itself skips this step.
                if (current_active_holder.index_position != index_position && current_active_holder.isFocused) {
                    onFocusChange(current_active_holder.itemView, false);
                }
            }
            onFocusChange(v, true);
            // This assignment must come after the unfocus call above, which clears the flag
            // through current_active_holder.
            current_active_holder = this;
        }
    }
}
