/*
 * Lists the entries of an insertion-ordered map, one row per key, showing part of the key and how
 * many strings its list holds. A click reports the row's position to a SeasonClickListener.
 * array_season_key mirrors the map's keys in the same order so a position can be turned into a
 * key. The constructor and refresh always fill both together.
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
import java.util.LinkedHashMap;

import org.tellarel.x.R;
import org.tellarel.x.interfaces.SeasonClickListener;

public class SeasonItemAdapter extends RecyclerView.Adapter<SeasonItemAdapter.CustomViewHolder> {
    Context mContext;
    LinkedHashMap<String,ArrayList<String>> map_season = new LinkedHashMap<>();
    /**
     * Positions index into this list; LinkedHashMap keeps insertion order, so position 0 is the
     * first key put into the map.
     */
    ArrayList<String> array_season_key = new ArrayList<>();

    SeasonClickListener mlistener;

    public SeasonItemAdapter(Context mContext, LinkedHashMap<String, ArrayList<String>> map_season, SeasonClickListener listener) {
        this.mContext = mContext;
        this.map_season.clear();
        this.map_season.putAll(map_season);

        array_season_key.clear();
        array_season_key.addAll(map_season.keySet());

        mlistener = listener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.LayoutParams lp;

        lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_season, null);
        view.setLayoutParams(lp);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return map_season.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        int index_position;
        TextView txt_num_season;
        TextView txt_num_episodes;

        private CustomViewHolder(View itemView) {
            super(itemView);

            txt_num_season = itemView.findViewById(R.id.txt_num_season);
            txt_num_episodes = itemView.findViewById(R.id.txt_num_episodes);
            itemView.setFocusable(true);
            itemView.setOnClickListener(this);

        }
        private void bindView(int index){
            index_position = index;
            // Each key must contain an "S" with text after it. The text between the first and
            // second "S" is shown, so key "S3" shows "3".
            String txt = array_season_key.get(index).split("S")[1];
            txt_num_season.setText(txt);
            int size = map_season.get(array_season_key.get(index)).size();
            txt_num_episodes.setText(String.valueOf(size));

        }

        @Override
        public void onClick(View v) {
            // Reports the position recorded at the last bind, which the listener has to map back
            // to a key in the same order.
            mlistener.onClickSeason(index_position);
        }
    }

    public void refresh(LinkedHashMap<String, ArrayList<String>> map){
        map_season.clear();
        map_season.putAll(map);
        array_season_key.clear();
        array_season_key.addAll(map.keySet());
        // Both collections are replaced before the notify, so the rebinding reads a key list that
        // matches the map.
        notifyDataSetChanged();
    }

}
