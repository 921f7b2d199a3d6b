/*
 * Shows media titles as a list of rows and passes the tapped row's MediaModel to a
 * SearchItemSelectLitener. The constructor copies the caller's list, and every row is read from
 * array_temp. A later call to refresh replaces the contents of array_temp in place and redraws all
 * rows. Row clicks look up the item by the position stored at bind time.
 */
package org.tellarel.x.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.tellarel.x.R;
import org.tellarel.x.interfaces.SearchItemSelectLitener;
import org.tellarel.x.model.MediaModel;

public class CustomSearchAdapter extends RecyclerView.Adapter<CustomSearchAdapter.CustomViewHolder> {
    Context mContext;

    /**
     * The list actually displayed: getItemCount, bindView and onClick all index into it, and
     * refresh clears and refills this same object rather than assigning a new list.
     */
    public ArrayList<MediaModel> array_temp;

    ArrayList<MediaModel> array_media = new ArrayList<>();

    SearchItemSelectLitener selectListener;

    /**
     * Both fields get their own ArrayList copies, so adding to or removing from the caller's list
     * later does not change what is shown until refresh is called.
     */
    public CustomSearchAdapter(Context mContext, ArrayList<MediaModel> array_media, SearchItemSelectLitener listener) {
        this.mContext = mContext;
        this.array_media.addAll(array_media);
        this.array_temp = new ArrayList<>();
        this.array_temp.addAll(array_media);
        this.selectListener = listener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent discards the root layout params from the XML, so they are
        // set here: full width, height wrapped to content.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_search_title, null);
        view.setLayoutParams(layoutParams);
        return new CustomViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return array_temp.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txt_title;

        /**
         * Position from the last bind. onClick reads array_temp at this index, so it must stay in
         * step with the list's contents.
         */
        int index_position;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            txt_title = itemView.findViewById(R.id.txt_search_title);
            txt_title.setFocusable(true);
            txt_title.setOnClickListener(this);
        }

        public void bindView(int position) {
            this.index_position = position;

            MediaModel model = array_temp.get(position);

            txt_title.setText(model.getMedia_Title());

        }

        @Override
        public void onClick(View view) {
            selectListener.onSelectSearchTitle(array_temp.get(index_position));
        }
    }

    public void refresh(ArrayList<MediaModel> array_media) {
        this.array_temp.clear();
        this.array_temp.addAll(array_media);
        // No per-item change is known after a full replace, so every row is rebound.
        notifyDataSetChanged();
    }
}
