/*
 * Shows installed apps as tiles and launches the tapped one. The constructor copies the caller's
 * list, and each tile is filled from array_apps at its bound position. For the picture, a banner
 * is preferred, then the icon, then a placeholder. A tap on the tile background first asks the
 * package manager for the app's normal launch intent, then for its leanback (TV) launch intent. It
 * reports an error only when neither exists.
 */
package org.tellarel.x.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.tellarel.x.R;
import org.tellarel.x.model.DeviceAppModel;
import org.tellarel.x.utils.Utils;

public class DeviceAppsAdapter extends RecyclerView.Adapter<DeviceAppsAdapter.ItemViewHolder> {

    Context mContext;
    /**
     * Adapter-owned copy of the app list; nothing in this class changes it after construction, so
     * the tile count is fixed at the size passed in.
     */
    ArrayList<DeviceAppModel> array_apps = new ArrayList<>();

    public DeviceAppsAdapter(Context mContext, ArrayList<DeviceAppModel> array_device_Apps) {
        this.mContext = mContext;

        array_apps.clear();

        array_apps.addAll(array_device_Apps);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The null parent in inflate drops the XML root params, so rows are given match-parent
        // width and wrap-content height here.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_device_app, null);
        view.setLayoutParams(layoutParams);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return array_apps.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView img_tile_background;
        ImageView img_app;
        ImageView img_loading;
        TextView txt_title;

        /**
         * Set on every bind so that onClick reads the app this recycled holder currently shows,
         * not the one it was created for.
         */
        int index_position;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            img_tile_background = itemView.findViewById(R.id.image_tile_background);
            // Only the background image listens for clicks; onClick checks for this id, so clicks
            // on the icon or title views reach no handler here.
            img_tile_background.setOnClickListener(this);

            img_app = itemView.findViewById(R.id.img_app);
            img_loading = itemView.findViewById(R.id.img_loading);
            txt_title = itemView.findViewById(R.id.txt_app_title);

        }

        private void bindView(int position){

            this.index_position = position;

            // The banner wins over the icon. If both are null, the tile goes back to the layout's
            // placeholder with img_loading shown, as a new holder starts.
            Drawable banner = array_apps.get(position).getBanner();
            if(banner != null){
                img_app.setImageDrawable(banner);
                img_loading.setVisibility(View.GONE);
            }else{
                // Example: an app with no banner but an icon shows the icon and hides the loading
                // image; with neither, the placeholder is set and the loading image made visible.
                Drawable icon = array_apps.get(position).getIcon();
                if(icon != null){
                    img_app.setImageDrawable(icon);
                    img_loading.setVisibility(View.GONE);
                }else{
                    img_app.setImageResource(R.drawable.auth_placeholder);
                    img_loading.setVisibility(View.VISIBLE);
                }
            }

            txt_title.setText(array_apps.get(position).getName());
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.image_tile_background){

                // The package name is the only field used to launch; the name, icon and banner
                // play no part in it.
                String packageName = array_apps.get(index_position).getPackageName();

                // getLaunchIntentForPackage returns null when the package has no activity in the
                // standard launcher category, which is the case for some TV-only apps.
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                if(intent != null){
                    mContext.startActivity(intent);
                }else{
                    // fall back to the TV launcher entry point
                    intent = mContext.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
                    if(intent != null){
                        mContext.startActivity(intent);
                    }else{
                        // Reached only when both lookups return null, so the user gets a message
                        // instead of a silent no-op.
                        Utils.handleError(mContext, "There are some problems in this package");
                    }
                }
            }
        }
    }
}
