/*
 * Shows episodes as rows with title, release date, overview and a thumbnail, and sends the tapped
 * episode's ID to an EpisodeClickListener. The adapter keeps its own copy of the list, which
 * refresh replaces in place before redrawing every row. Thumbnails are fetched with Picasso from
 * API.MOVIES_IMAGE_HOSTING_URL joined to each episode's image path. Missing paths and failed loads
 * fall back to a bundled banner image.
 */
package org.tellarel.x.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.tellarel.x.API;
import org.tellarel.x.R;
import org.tellarel.x.interfaces.EpisodeClickListener;
import org.tellarel.x.model.EpisodeModel;
import org.tellarel.x.utils.Utils;

public class EpisodeItemAdapter extends RecyclerView.Adapter<EpisodeItemAdapter.CustomViewHolder> {
    private Context mContext;
    /**
     * Adapter-owned list; the constructor and refresh copy into it, so the caller's list can
     * change without affecting the rows until refresh is called.
     */
    private ArrayList<EpisodeModel> array_episode = new ArrayList<>();
    private EpisodeClickListener mListener;

    public EpisodeItemAdapter(Context context, ArrayList<EpisodeModel> array_episode, EpisodeClickListener mListener) {
        this.mContext = context;
        this.array_episode.clear();
        this.array_episode.addAll(array_episode);
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with a null parent, so the layout params set next are the ones the row actually
        // uses.
        View view = inflater.inflate(R.layout.item_episodes, null);
        view.setLayoutParams(layoutParams);
        return new CustomViewHolder(view);
    }

    /**
     * Clears before adding, then rebinds every row because no finer change information is kept.
     */
    public void refresh(ArrayList<EpisodeModel> data){
        this.array_episode.clear();
        this.array_episode.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return array_episode.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Position recorded by bindView; onClick uses it to find the episode whose ID is sent.
         */
        int index_position;
        TextView txt_release_date, txt_overview, txt_episode_title;
        ImageView img_episode;

        private CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            img_episode = itemView.findViewById(R.id.img_episode);

            txt_episode_title = itemView.findViewById(R.id.txt_episode_title);
            txt_release_date = itemView.findViewById(R.id.txt_episode_release_date);
            txt_overview = itemView.findViewById(R.id.txt_episode_overview);

            // Making the image focusable lets it take focus and clicks when navigating without
            // touch, not only by tapping.
            img_episode.setFocusable(true);
            img_episode.setOnClickListener(this);

        }

        private void bindView(int position) {
            this.index_position = position;

            txt_overview.setText(array_episode.get(position).getOverview());
            txt_release_date.setText(array_episode.get(position).getReleaseDate());
            txt_episode_title.setText(array_episode.get(position).getTitle());

            String imgUrl = array_episode.get(position).getImgUrl();
            // A null or empty path skips the network entirely and shows the banner; otherwise the
            // stored value is treated as a path appended to the hosting URL.
            if (imgUrl != null && !imgUrl.isEmpty()) {
                imgUrl = API.MOVIES_IMAGE_HOSTING_URL + imgUrl;
                try {
                    // The image is resized to 200 by 120 dp, converted to pixels by
                    // Utils.dpToPixel. Picasso combines the two memoryPolicy calls, so the memory
                    // cache is neither read nor written. The loading drawable shows until the load
                    // ends, and a failed download shows the banner via error().
                    Picasso.get().load(imgUrl)
                            .resize(Utils.dpToPixel(200, mContext), Utils.dpToPixel(120, mContext))
                            .placeholder(R.drawable.img_load)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_STORE)
                            .error(R.drawable.banner)
                            .into(img_episode);
                } catch (Exception e) {

                    // Only exceptions thrown while the request is built or started arrive here;
                    // download failures are handled by error() above.
                    img_episode.setImageResource(R.drawable.banner);

                }
            } else {

                img_episode.setImageResource(R.drawable.banner);

            }
        }

        @Override
        public void onClick(View view) {
            // Clicks are registered only on the image, and this id check keeps other views from
            // triggering the listener.
            if (view.getId() == R.id.img_episode) {

                // Only the episode's ID is passed, so the listener must look up any other details
                // it needs itself.
                mListener.onClickEpisode(array_episode.get(index_position).getEpisodeID());

            }
        }
    }
}
