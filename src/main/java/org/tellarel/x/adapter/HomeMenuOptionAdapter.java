/*
 * Lays out menu option tiles that scale about their centre on focus, and lets a long press start
 * moving one. A long press opens a QuickAction popup anchored on the item. Choosing Move shrinks
 * that item, pads its image and asks the hosting Context, as a MoveStateListener, to enable move
 * state for the pressed index; the next click ends it with finishMoveState. Every holder shares
 * the adapter-wide flags: isMoveState pauses focus animations and long presses, isLongPressed
 * swallows the click that follows a long press, and isUpState/isDownState keep a scale animation
 * from repeating. A normal click on the LiveTV entry opens LiveTVActivity.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.piruin.quickaction.ActionItem;
import me.piruin.quickaction.QuickAction;

import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.LiveTVActivity;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.interfaces.MoveStateListener;
import org.tellarel.x.model.MenuModel;
import org.tellarel.x.utils.Utils;

public class HomeMenuOptionAdapter extends RecyclerView.Adapter<HomeMenuOptionAdapter.ItemViewHolder> {

    private Context mContext;
    /**
     * Held by reference, so getItemCount and bindView read the caller's list as it is at the time
     * of each call.
     */
    private ArrayList<Object> arrayMenu;

    private MoveStateListener mlistener;

    private QuickAction quickAction;

    /**
     * The holder last long-pressed, which stays null until the first long press. It is read by the
     * popup's Move action, by setFocusToTemp and by the click that ends move state.
     */
    private ItemViewHolder temp_item;

    /**
     * Index of the long-pressed item, passed to enableMoveState; it is -1 before any long press.
     */
    private int index_longPressed=-1;

    private boolean isMoveState=false;
    private boolean isLongPressed=false;

    /**
     * These flags are adapter-wide, not per item: each scale call runs only if the last scale call
     * for any item was of the other kind, so two scale-ups in a row play once.
     */
    private boolean isUpState=false,isDownState=false;

    public HomeMenuOptionAdapter(Context mContext, ArrayList<Object> arrayMenu){
        this.mContext=mContext;
        this.arrayMenu=arrayMenu;
        // The Context must implement MoveStateListener, or this cast throws ClassCastException.
        mlistener= (MoveStateListener) this.mContext;

        // The ids 1 and 2 are the values the item click listener matches to tell Move from Cancel.
        ActionItem moveItem  = new ActionItem(1, "Move       ", R.drawable.ic_move_white);
        ActionItem cancelItem = new ActionItem(2, "Cancel     ", R.drawable.ic_close_white);

        quickAction=new QuickAction(mContext, 1);
        quickAction.setColorRes(R.color.colorAccent);
        quickAction.setTextColorRes(R.color.colorWhite);
        quickAction.setAnimStyle(QuickAction.Animation.REFLECT);

        quickAction.addActionItem(moveItem);
        quickAction.addActionItem(cancelItem);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(ActionItem item) {
                if(item.getActionId()==1){
                    isMoveState=true;

                    // Shrinks and decorates the holder saved by onLongClick, which is the item the
                    // popup was shown on.
                    scaleDownCenter(temp_item.item_layout);
                    temp_item.txt_description.setVisibility(View.INVISIBLE);
                    temp_item.img_menu.setPadding(5,5,5,5);

                    mlistener.enableMoveState(index_longPressed);
                }else if(item.getActionId()==2){
                    // Cancel dismisses the popup, which clears isMoveState through the dismiss
                    // listener below.
                    quickAction.dismiss();
                }
            }
        });

        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal of the popup leaves move state.
                isMoveState=false;
            }
        });
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_option,null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeMenuOptionAdapter.ItemViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return arrayMenu.size();
    }

    /**
     * temp_item is set only by onLongClick, so this must not be called before a long press.
     */
    public void setFocusToTemp() {
        temp_item.item_layout.requestFocus();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener, View.OnLongClickListener {

        ConstraintLayout item_layout;
        ImageView img_menu;
        TextView txt_description;
        int index_position;

        private ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            item_layout=itemView.findViewById(R.id.item_menu_option);
            img_menu=itemView.findViewById(R.id.img_item);
            txt_description=itemView.findViewById(R.id.txt_description);

            item_layout.setFocusable(true);

            itemView.setOnFocusChangeListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        private void bindView(int index_position) {

            this.index_position=index_position;

            txt_description.setText(((MenuModel)arrayMenu.get(index_position)).getName());

            // Restores focus to the index kept in BoxXApp.temp_menu_index when that item is bound.
            if(index_position==BoxXApp.temp_menu_index){
                item_layout.requestFocus();
            }

            if(!((MenuModel)arrayMenu.get(index_position)).getImageUrl().isEmpty()){
                try{
                    // Loads the same way as the home tiles but at 100 by 60 dp; the banner covers
                    // both an empty URL and a load that throws.
                    Picasso.get().load(((MenuModel)arrayMenu.get(index_position)).getImageUrl())
                            .resize(Utils.dpToPixel(100,mContext),Utils.dpToPixel(60,mContext))
                            .placeholder(R.drawable.img_load)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_STORE)
                            .error(R.drawable.banner)
                            .into(img_menu);
                }catch (Exception e){
                    img_menu.setImageResource(R.drawable.banner);
                }

            }else{
                img_menu.setImageResource(R.drawable.banner);
            }
        }

        @Override
        public void onClick(View v) {
            // Because onLongClick returns false, a click is also delivered when the long press
            // ends; this flag drops that one click and resets itself.
            if(!isLongPressed) {

                // In move state the click ends the move, and the padding is reset on the
                // long-pressed item, not on this one.
                if (isMoveState) {
                    isMoveState = false;
                    temp_item.img_menu.setPadding(0, 0, 0, 0);
                    mlistener.finishMoveState();
                } else {
                    // Menus are matched by name against the Menu enum's toString.
                    if (((MenuModel)arrayMenu.get(index_position)).getName().equals(Menu.LiveTV.toString())) {

                        Intent intent=new Intent(mContext, LiveTVActivity.class);
                        // The activity receives the menu's name under the "MenuName" extra.
                        intent.putExtra("MenuName",Menu.LiveTV.toString());
                        mContext.startActivity(intent);

                    }else if(((MenuModel)arrayMenu.get(index_position)).getName().equals(Menu.LiveMovies.toString())){

                    }else if(((MenuModel)arrayMenu.get(index_position)).getName().equals(Menu.TVShows.toString())){

                    }
                }
            }else isLongPressed=false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if(hasFocus) {
                // While move state is on or the popup is open, focus changes leave the scale and
                // caption as they are.
                if (!isMoveState) {
                    scaleUpCenter(v);
                    txt_description.setVisibility(View.VISIBLE);
                }
            }
            else{
                if(!isMoveState) {
                    scaleDownCenter(v);
                    txt_description.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press during move state does nothing, so only one item is handled by the
            // popup at a time.
            if(!isMoveState) {
                isLongPressed = true;
                isMoveState = true;
                // Saved before the popup is shown because the Move action acts on temp_item.
                temp_item = this;
                quickAction.show(item_layout);
                index_longPressed = index_position;
            }
            // Returning false lets the following click be delivered, which onClick then discards
            // through isLongPressed.
            return false;
        }
    }

    /**
     * Elevation 1 and fillAfter keep the tile raised and enlarged after the animation ends.
     */
    private void scaleUpCenter(View v){
        if(!isUpState) {
            v.setElevation(1);
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.scale_up_center_1_2);
            anim.setFillAfter(true);
            v.startAnimation(anim);

            isUpState=true;
            isDownState=false;
        }
    }

    private void scaleDownCenter(View v){
        if(!isDownState) {
            v.setElevation(0);
            Animation anim=AnimationUtils.loadAnimation(mContext, R.anim.scale_down_center_1_2);
            anim.setFillAfter(true);
            v.startAnimation(anim);

            isDownState=true;
            isUpState=false;
        }
    }

}
