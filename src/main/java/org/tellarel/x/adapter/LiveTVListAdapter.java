/*
 * Lists live TV channel groups by name and reports a clicked group's index to the hosting Context
 * as a LiveTVGroupClickListener. A bold name marks the selected group. On TV the bold follows real
 * focus, while on touch devices it follows the last clicked group, kept in active_position and in
 * the adapter-wide current_active_item_holder. The first group requests focus once, the first time
 * it is bound.
 */
package org.tellarel.x.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.interfaces.LiveTVGroupClickListener;
import org.tellarel.x.model.LiveTVGroupModel;

public class LiveTVListAdapter extends RecyclerView.Adapter<LiveTVListAdapter.ItemViewHolder> {

    private Context mContext;
    private ArrayList<LiveTVGroupModel> liveList;

    LiveTVGroupClickListener mListener;

    private ItemViewHolder current_active_item_holder;
    // The group last clicked on a touch device, which is the one shown bold.
    private int active_position = -1;
    private boolean isFirstGroupFocused = false;

    public LiveTVListAdapter(Context mContext, ArrayList<LiveTVGroupModel> liveList) {
        this.mContext = mContext;
        this.liveList = liveList;
        // The Context must implement LiveTVGroupClickListener, or this cast throws
        // ClassCastException.
        mListener= (LiveTVGroupClickListener) this.mContext;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflating with a null parent drops the layout root's own params, so full width and
        // wrap-content height are set here.
        RecyclerView.LayoutParams param=new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        View view= LayoutInflater.from(mContext).inflate(R.layout.item_live_list,null);

        view.setLayoutParams(param);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return liveList.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        private TextView txt_live_list_item;
        private int index_position;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            txt_live_list_item=itemView.findViewById(R.id.txt_item_live_list);
            itemView.setFocusable(true);

            itemView.setOnFocusChangeListener(this);
            itemView.setOnClickListener(this);

            // Only touch devices get this row background; TV rows keep the one from the layout.
            if (!BoxXApp.isIsTV()) {
                itemView.setBackgroundResource(R.drawable.bg_epg_group);
            }
        }

        private void bindView(int pos) {

            this.index_position=pos;

            txt_live_list_item.setText(liveList.get(index_position).getName());

            // On touch devices the bold mark follows the clicked group, not the holder, since a
            // holder is recycled for other groups as the list scrolls.
            if (!BoxXApp.isIsTV()) {
                if (index_position == active_position) {
                    current_active_item_holder = this;
                } else if (current_active_item_holder == this) {
                    current_active_item_holder = null;
                }
                txt_live_list_item.setTypeface(index_position == active_position ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }

            // The first group takes focus the first time it is bound only, so a later rebind (the
            // list scrolling back, a data refresh) leaves focus on the row the user is on.
            if(index_position==0 && !isFirstGroupFocused){
                isFirstGroupFocused = true;
                itemView.requestFocus();
            }
        }

        @Override
        public void onClick(View v) {

            // The listener is told on both device kinds, before any highlight change.
            mListener.onClickGroup(index_position);

            if (!BoxXApp.isIsTV()) {

                //Managing the highlighted item among the List
                if (current_active_item_holder == null) {
                    current_active_item_holder = this;
                } else {
                    if (current_active_item_holder.index_position != index_position) {
                        // Called on this holder with the old row's view. The view argument is
                        // ignored, and the touch branch un-bolds current_active_item_holder's
                        // text, which is the previously clicked row.
                        onFocusChange(current_active_item_holder.itemView, false);
                    }
                }

                // Bolds this row, and active_position then makes later binds keep the bold on this
                // group.
                onFocusChange(v,true);
                current_active_item_holder = this;
                active_position = index_position;
            }

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus bolds this row on either device kind.
            if(hasFocus){
                if(txt_live_list_item!=null){
                    txt_live_list_item.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
            else if (BoxXApp.isIsTV()) {
                if (txt_live_list_item != null) {
                    txt_live_list_item.setTypeface(Typeface.DEFAULT);
                }
            } else if (current_active_item_holder != null) {
                current_active_item_holder.txt_live_list_item.setTypeface(Typeface.DEFAULT);
            }
        }
    }
}
