/*
 * Shows the seasons and episodes of a series passed in through the launching Intent, and returns
 * the chosen episode ID as the activity result. onCreate decodes a JSON map of season labels to
 * episode names, sets up a season list and an episode list, then getSeasonListDetails calls
 * getEpisodeDetail once per episode name. Each finished lookup increments currentSize and calls
 * loadEpDetails, which acts only when currentSize equals totalsize: it hides the spinner, sorts
 * each season and shows the first season. Pressing Back returns RESULT_CANCELED instead.
 */
package org.tellarel.x.activity.media;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.tellarel.x.API;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.adapter.EpisodeItemAdapter;
import org.tellarel.x.adapter.SeasonItemAdapter;
import org.tellarel.x.interfaces.EpisodeClickListener;
import org.tellarel.x.interfaces.SeasonClickListener;
import org.tellarel.x.model.EpisodeModel;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeActivity extends AppCompatActivity {

    TextView txt_title;
    TextView txt_number_season;
    RecyclerView recyclerView_season;
    RecyclerView recyclerView_episode;
    SeasonItemAdapter adapter_season;
    EpisodeItemAdapter adapter_episode;
    /**
     * Keys are season labels in the order the JSON listed them, and values are episode names of
     * the form "S1 E2". The iteration order fixes which slot of array_season_episodes each season
     * fills.
     */
    LinkedHashMap<String,ArrayList<String>> map_season;
    KProgressHUD progressHUD;
    /**
     * totalsize counts episode names across all seasons and currentSize counts finished lookups.
     * An empty tmdbid selects the offline path in getEpisodeDetail.
     */
    int totalsize=0,currentSize=0,serieID=0; String tmdbid="";String  title="";

    /**
     * One list per season, in map order. array_episode is the list the episode adapter shows,
     * refilled from one of these lists.
     */
    ArrayList<ArrayList<EpisodeModel>> array_season_episodes= new ArrayList<>();
    ArrayList<EpisodeModel> array_episode = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_episode);

        txt_title = findViewById(R.id.txt_title);
        txt_number_season = findViewById(R.id.txt_num_season);
        recyclerView_season = findViewById(R.id.recyclerview_season);
        recyclerView_episode = findViewById(R.id.recyclerview_episodes);

        Intent intent =getIntent(); serieID =intent.getIntExtra("serieid",0);
        tmdbid =intent.getStringExtra("tmdbid");
        title = intent.getStringExtra("title");
        String string_season = intent.getStringExtra("mapSeason");

        txt_title.setText(title);

        progressHUD= KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressHUD.show();
        Gson gson = new Gson();
        // The TypeToken keeps the generic type, so Gson builds a LinkedHashMap whose order follows
        // the JSON keys.
        map_season =gson.fromJson(string_season,new TypeToken<LinkedHashMap<String,ArrayList<String>>>() {}.getType());

        // adapters set up
        adapter_season = new SeasonItemAdapter(this, map_season, new SeasonClickListener() {
            @Override
            public void onClickSeason(int num_season) {
                array_episode.clear();
                array_episode.addAll(array_season_episodes.get(num_season));
                adapter_episode.refresh(array_episode);
            }
        });

        adapter_episode = new EpisodeItemAdapter(this, array_episode, new EpisodeClickListener() {
            @Override
            public void onClickEpisode(String episodeID) {
                // The ID has the form "S<season> E<episode>" and goes back to the caller with
                // RESULT_OK.
                setResult(RESULT_OK,new Intent().putExtra("episodeID",episodeID)); finish();
            }
        });
        recyclerView_season.setAdapter(adapter_season);
        recyclerView_episode.setAdapter(adapter_episode);
        getSeasonListDetails();
    }

    @Override
    public void onBackPressed() {
        // The caller receives no episodeID extra in this case.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void getSeasonListDetails(){

        if (map_season.size()==1){
            txt_number_season.setText("1 Season");
        } else txt_number_season.setText(map_season.size() + " Seasons");

        // Counters and lists are reset so loadEpDetails counts only the requests issued in this
        // pass.
        totalsize=0; currentSize=0;
        array_season_episodes.clear();
        int i=0;
        Set<Map.Entry<String,ArrayList<String>>> mapset = map_season.entrySet();

        for (Map.Entry<String,ArrayList<String>> itemset: mapset){
            // i is the 1-based position of the season, and getEpisodeDetail subtracts one to index
            // the list.
            i++;

            ArrayList<String> temp_array_episodes = itemset.getValue();
            totalsize+= temp_array_episodes.size();

            ArrayList<EpisodeModel> temp = new ArrayList<>();
            // The empty list is added before any lookup starts, so slot index_season - 1 already
            // exists when a result arrives.
            array_season_episodes.add(temp);

            for (String episode_name: temp_array_episodes){
                // Each name must have the form "S<n> E<m>": "S2 E5" splits on the space into "S2"
                // and "E5", then on "S" and "E", giving "2" and "5".
                String num_season = episode_name.split(" ")[0];
                String num_episode = episode_name.split(" ")[1];
                num_season = num_season.split("S")[1];
                num_episode = num_episode.split("E")[1];
                getEpisodeDetail(num_season,num_episode,i);
            }
        }
        // With no episodes at all no reply will come to close the progress display.
        if (totalsize==0) progressHUD.dismiss();
    }

    /**
     * Runs after every finished lookup. Results can arrive in any order, so each season is sorted
     * only once every lookup has finished.
     */
    private void loadEpDetails(){
        if (currentSize==totalsize){
            progressHUD.dismiss();
            for (int i=0;i<array_season_episodes.size();i++){
                Collections.sort(array_season_episodes.get(i), new Comparator<EpisodeModel>() {
                    @Override
                    public int compare(EpisodeModel model, EpisodeModel t1) {
                        // Sorting is by episode number, so "S1 E2" comes before "S1 E10".
                        return Integer.compare(Integer.parseInt(model.getEpisodeID().split("E")[1]), Integer.parseInt(t1.getEpisodeID().split("E")[1]));
                    }
                });
            }
            // The first season is shown by default. A season whose lookups all failed stays empty.
            array_episode.clear();
            array_episode.addAll(array_season_episodes.get(0));
            adapter_episode.notifyDataSetChanged();
            adapter_episode.refresh(array_episode);
        }
    }

    /**
     * The offline branch builds a placeholder without any request and finishes at once. totalsize
     * grows one season at a time, so here loadEpDetails reaches its completion branch at the end
     * of every season, not only the last.
     */
    private void getEpisodeDetail(String num_season, String num_episode, int index_season){
        if (tmdbid.isEmpty()){
                EpisodeModel model = new EpisodeModel();
                model.setEpisodeID("S"+num_season+ " E"+num_episode);
                model.setTitle(title);
                model.setReleaseDate("");
                model.setOverview("No available overview");

                array_season_episodes.get(index_season-1).add(model);
                currentSize++;
                loadEpDetails();
        } else {
            // The request URL follows the pattern tv/<tmdbid>/season/<n>/episode/<m>; for example,
            // season 1 episode 2 gives ".../season/1/episode/2". The API key and language are sent
            // as query parameters.
            AndroidNetworking.get(API.TMDB_HOSTING_URL+"tv/" + tmdbid + "/season/" + num_season + "/episode/" + num_episode)
                    .addHeaders("Accept", "application/json")
                    .addQueryParameter("api_key", Constant.SERIE_API_KEY).addQueryParameter("language", Constant.API_LANGUAGE)
                    .setPriority(Priority.HIGH).build().getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            // getString and getDouble throw JSONException if a key is missing. The
                            // catch drops that episode but still counts the lookup as finished, so
                            // the wait can end.
                            String releaseDate = response.getString("air_date");
                            String title = response.getString("name");
                            String overview = response.getString("overview");
                            String img_url = response.getString("still_path");
                            float ratings = (float) response.getDouble("vote_average");

                            EpisodeModel model = new EpisodeModel();
                            model.setEpisodeID("S" + num_season + " E" + num_episode);
                            model.setTitle(title);
                            model.setReleaseDate(releaseDate);
                            model.setOverview(overview);
                            model.setImgUrl(img_url);
                            model.setRating(ratings);

                            // index_season - 1 turns the 1-based season position into the list
                            // index.
                            array_season_episodes.get(index_season - 1).add(model);
                            currentSize++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            currentSize++;
                        }
                    } else {
                        currentSize++;
                    }
                    loadEpDetails();
                }

                @Override
                public void onError(ANError anError) {
                    // A failed request that comes with an error object counts as finished, so
                    // currentSize can still reach totalsize and the spinner can close.
                    if (anError != null) {
                        currentSize++;
                        loadEpDetails();
                    }
                }
            });
        }

    }
}
