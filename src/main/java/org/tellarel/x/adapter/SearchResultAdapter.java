/*
 * Shows search results as one row per map in the list, where the map's first key names a content
 * group and its value holds that group's items. Binding a row picks a label and icon from the key.
 * It then builds a SearchResultContentAdapter for the row's item list, passing the row position so
 * rows can be told apart. It also passes a ContentFocusListener that fills and shows this row's
 * detail group when an item gains focus and hides it when focus is lost. The header button scales
 * with its own focus, and padding values are converted from dp before use.
 */
package org.tellarel.x.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.tellarel.x.R;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.interfaces.ContentFocusListener;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.utils.Utils;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.CustomViewHolder> {
    /**
     * The adapter's own copy of the rows, filled by the constructor and by refreshResult, so later
     * edits to the caller's list show only after refreshResult.
     */
    private ArrayList<HashMap<String, ArrayList<MovieItemModel>>> array_search_result
            = new ArrayList<>();
    private Context mContext;

    public SearchResultAdapter(Context mctx, ArrayList<HashMap<String, ArrayList<MovieItemModel>>> array_categories_content) {
        mContext = mctx;
        array_search_result.clear();
        array_search_result.addAll(array_categories_content);
    }

    public void refreshResult(ArrayList<HashMap<String, ArrayList<MovieItemModel>>> result) {
        array_search_result.clear();
        array_search_result.addAll(result);
        // Every row is rebound, which also gives each row a fresh nested adapter.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.LayoutParams lp;

        lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);

        // Inflating with no parent drops the layout root's own size attributes, so full-width,
        // content-height params are set by hand on the next line.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_search_result_content, null);
        view.setLayoutParams(lp);

        return new CustomViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return array_search_result.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        ImageButton imgBtn_content;
        TextView txt_content;
        RecyclerView content_recyclerView;
        int index_position;
        TextView txt_title;
        TextView txt_description;
        RatingBar ratingBar;
        Group group;

        public CustomViewHolder(View v, int index) {
            super(v);
            imgBtn_content = v.findViewById(R.id.imgBtn_content);
            imgBtn_content.setOnFocusChangeListener(this);

            content_recyclerView = v.findViewById(R.id.item_content_recyclerView);
            txt_content = v.findViewById(R.id.txt_content);
            txt_title = v.findViewById(R.id.txt_content_title);
            txt_description = v.findViewById(R.id.txt_content_description);
            ratingBar = v.findViewById(R.id.ratingBar);
            group = v.findViewById(R.id.group_detail);
        }

        public void bindView(int index) {
            String key;

            index_position = index;
            // Each row's map must hold at least one key; only the first key in the map's iteration
            // order is read.
            key = array_search_result.get(index).keySet().toArray()[0].toString();
            if (key.equals(Menu.Movies.toString())) {
                txt_content.setText(Menu.Movies.toString());
                imgBtn_content.setImageResource(R.drawable.ic_movies_search_results);
            } else if (key.equals(Menu.Series.toString())) {
                txt_content.setText(Menu.TVShows.toString());
                imgBtn_content.setImageResource(R.drawable.ic_tvshow_search_results);
            }

            ArrayList<MovieItemModel> array_content = array_search_result.get(index).get(key);

            // The row position and key go to the nested adapter; the key later becomes the "Type"
            // extra when an item is opened.
            SearchResultContentAdapter adapter = new SearchResultContentAdapter(mContext, index, key, array_content, new ContentFocusListener() {
                @Override
                public void onItemFocused(String name, String title, String description, float rating) {
                    // Focus adds 20dp of top and bottom padding around the item list. The 30dp
                    // start and 650dp end padding are the same in both states, so only the
                    // vertical space changes.
                    setPaddingWith(content_recyclerView, 20, 20, 30, 650);
                    group.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
                    animation.setFillAfter(true);

                    txt_title.setText(title);
                    txt_description.setText(description);
                    // The rating is halved before display, so a rating of 7 shows as 3.5 on the
                    // bar.
                    ratingBar.setRating(rating/2);
                    group.setAnimation(animation);
                }

                @Override
                public void onItemUnFocused() {
                    setPaddingWith(content_recyclerView, 0, 0, 30, 650);
                    group.setVisibility(View.GONE);
                }
            });
            content_recyclerView.setAdapter(adapter);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the header button registers this listener, so its id is the one case handled.
            switch (v.getId()) {
                case R.id.imgBtn_content:
                    if (hasFocus) scaleUpCenter(v);
                    else scaleDownCenter(v);
                    break;
            }
        }
    }

    private void scaleUpCenter(View v) {
        // The raised elevation draws the scaled button over its neighbours, and fill-after keeps
        // the scaled size after the animation ends instead of snapping back.
        v.setElevation(1.0f);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_up_center_1_3);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    private void scaleDownCenter(View v) {
        v.setElevation(0f);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_down_center_1_3);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    private void setPaddingWith(View view, int top, int bottom, int start, int end) {
        // Arguments arrive in dp and are converted to pixels; start and end are applied as left
        // and right padding.
        top = Utils.dpToPixel(top, mContext);
        bottom = Utils.dpToPixel(bottom, mContext);
        start = Utils.dpToPixel(start, mContext);
        end = Utils.dpToPixel(end, mContext);
        view.setPadding(start, top, end, bottom);
    }
}
