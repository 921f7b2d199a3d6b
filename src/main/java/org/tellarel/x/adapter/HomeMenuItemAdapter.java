/*
 * Shows home menu entries as image tiles with a name caption, and turns focus and clicks into
 * animations and listener calls. Each ItemViewHolder binds one MenuModel by position. It reports
 * clicks to the hosting Context as a MenuClickListener and focus changes to the ItemFocusListener.
 * On TV, real focus drives the scale-up, the caption and a local "Is_Last_Menu" broadcast. On
 * touch devices a click fakes focus, and the adapter-wide current_active_holder records the
 * highlighted item so the previous one can be shrunk when another is clicked.
 */
package org.tellarel.x.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.interfaces.ItemFocusListener;
import org.tellarel.x.interfaces.MenuClickListener;
import org.tellarel.x.model.MenuModel;
import org.tellarel.x.utils.Utils;

public class HomeMenuItemAdapter extends RecyclerView.Adapter<HomeMenuItemAdapter.ItemViewHolder> {

    private Context mContext;
    /**
     * Holds its own copy of the entries, filled by the constructor, so later changes to the
     * caller's list are not seen by this adapter.
     */
    private ArrayList<Object> arrayMenuItem=new ArrayList<>();
    private ItemFocusListener focusListener;
    private MenuClickListener mListener;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by all holders of this adapter and null until the first click on a touch device.
     */
    private ItemViewHolder current_active_holder;

    public HomeMenuItemAdapter(Context mContext,ArrayList<Object> arrayList,ItemFocusListener focusListener) {
        this.mContext = mContext;
        // The Context must implement MenuClickListener, or this cast throws ClassCastException.
        mListener= (MenuClickListener) mContext;
        this.focusListener=focusListener;
        arrayMenuItem.clear();
        arrayMenuItem.addAll(arrayList);
        localBroadcastManager=LocalBroadcastManager.getInstance(this.mContext);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_menu,null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeMenuItemAdapter.ItemViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return arrayMenuItem.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {

        private ImageView img_menu_item;
        private TextView txt_menu_item_description;
        /**
         * Adapter position of the bound entry; it is reported to both listeners and compared
         * against the last index to flag the final menu.
         */
        private int index_position;
        private String str_name="";

        /**
         * Touch-only flag set while this holder's item is shown as focused; onClick skips the
         * highlight steps while it is true.
         */
        private boolean isFocused=false;

        private ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setFocusable(true);
            img_menu_item=itemView.findViewById(R.id.img_menu_item);
            txt_menu_item_description=itemView.findViewById(R.id.txt_menu_item_detail);

            itemView.setOnFocusChangeListener(this);
            itemView.setOnClickListener(this);

        }

        private void bindView(int pos) {

            this.index_position=pos;

            // Every entry must be a MenuModel; any other type in the list throws
            // ClassCastException here.
            str_name=((MenuModel)arrayMenuItem.get(pos)).getName();
            String imgUrl=((MenuModel)arrayMenuItem.get(pos)).getImageUrl();

            if(imgUrl!=null&&!imgUrl.isEmpty()){
                try {
                    // The image is scaled to 120 by 70 dp. Picasso combines memory policies, so
                    // NO_CACHE and NO_STORE both apply and the image is neither read from nor kept
                    // in the memory cache. The placeholder shows while loading, and banner shows
                    // on a load error.
                    Picasso.get().load(imgUrl)
                            .resize(Utils.dpToPixel(120,mContext),Utils.dpToPixel(70,mContext))
                            .placeholder(R.drawable.img_load)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_STORE)
                            .error(R.drawable.banner)
                            .into(img_menu_item);
                }catch (Exception e){
                    // A load call that throws falls back to the same banner image used for a null
                    // or empty URL.
                    img_menu_item.setImageResource(R.drawable.banner);
                }
            }else{
                img_menu_item.setImageResource(R.drawable.banner);
            }

            txt_menu_item_description.setText(str_name);

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (BoxXApp.isIsTV()) {
                if (hasFocus) {
                    actionAnimation(v, 1, R.anim.scale_up_left_1_2);
                    txt_menu_item_description.setVisibility(View.VISIBLE);
                    focusListener.onItemFocused(index_position);

                    Intent lastMenuBroadcast = new Intent("Is_Last_Menu");
                    // For example, with five entries only index 4 sends true and every other
                    // focused index sends false, so the receiver always gets the extra.
                    if (index_position == arrayMenuItem.size() - 1) {
                        lastMenuBroadcast.putExtra("Is_Last_Menu", true);
                    }else lastMenuBroadcast.putExtra("Is_Last_Menu", false);

                    localBroadcastManager.sendBroadcast(lastMenuBroadcast);
                } else {
                    actionAnimation(v, 0, R.anim.scale_down_left_1_2);
                    txt_menu_item_description.setVisibility(View.INVISIBLE);
                    focusListener.onItemUnFocused(index_position);
                }
            }else{
                if(hasFocus){

                    // Marks this holder as focused so a repeated click on it does not replay the
                    // highlight.
                    isFocused=true;

                    actionAnimation(v, 1, R.anim.scale_up_left_1_2);
                    txt_menu_item_description.setVisibility(View.VISIBLE);
                    focusListener.onItemFocused(index_position);


                }else{
                    // Without a tracked holder, losing focus on touch devices neither shrinks the
                    // item nor hides its text. onClick calls this on the tracked holder, so the
                    // position reported is the item losing focus.
                    if(current_active_holder!=null){
                        current_active_holder.isFocused=false;
                        actionAnimation(v, 0, R.anim.scale_down_left_1_2);
                        current_active_holder.txt_menu_item_description.setVisibility(View.INVISIBLE);
                        focusListener.onItemUnFocused(index_position);
                    }

                }
            }
        }

        @Override
        public void onClick(View v) {

            if (BoxXApp.isIsTV()) {

                mListener.onMenuItemClick(str_name,index_position);

            }else {

                mListener.onMenuItemClick(str_name,index_position);

                // The listener hears every click; only an item not already highlighted goes
                // through the highlight hand-off below.
                if(!isFocused){

                    //Managing the highlighted item among the List
                    if(current_active_holder==null){
                        // On the first click there is no previous item to shrink.
                        current_active_holder=this;
                    }else{
                        if(current_active_holder.index_position!=index_position){
                            // Shrinks the previous item and hides its caption through that
                            // holder's own unfocus path, which also clears its isFocused flag.
                            current_active_holder.onFocusChange(current_active_holder.itemView,false);
                        }
                    }

                    onFocusChange(v,true);
                    // Set after onFocusChange so the next click on another item finds this holder
                    // as the one to shrink.
                    current_active_holder=this;

                }

            }

        }

        /**
         * Elevation 1 lifts the focused tile above its neighbours and 0 lowers it back. fillAfter
         * keeps the animation's end scale instead of snapping back to the original size.
         */
        private void actionAnimation(View v, int elev, int id) {
            v.setElevation(elev);
            Animation anim = AnimationUtils.loadAnimation(mContext, id);
            anim.setFillAfter(true);
            v.startAnimation(anim);
        }


    }
}
