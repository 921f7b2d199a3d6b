/*
 * Builds the grouped result screen for a list of local matches passed as JSON in "ResultArray".
 * GetSearchResultData looks each entry up on the TMDB search API, one at a time, and turns it into
 * a MovieItemModel in array_movie or array_serie. When the last entry is done, it wraps each
 * non-empty list in a single-key map, movies first, and hands them to SearchResultAdapter. The
 * spinner shown in onCreate is dismissed only at the end of that chain.
 */
package org.tellarel.x.activity.media;

import android.os.Bundle;
import android.widget.TextClock;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.tellarel.x.API;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.adapter.SearchResultAdapter;
import org.tellarel.x.enums.DBKey;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.model.MediaModel;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends AppCompatActivity {

    TextView txt_title;
    TextClock clock;
    RecyclerView recyclerView_search_result;
    KProgressHUD progressHUD;
    SearchResultAdapter adapter;
    ArrayList<MediaModel> array_media = new ArrayList<>();
    ArrayList<MovieItemModel> array_movie = new ArrayList<>();
    ArrayList<MovieItemModel> array_serie = new ArrayList<>();
    /**
     * Holds at most two maps, one keyed by the Movies name and one by the Series name, each
     * holding one list.
     */
    ArrayList<HashMap<String, ArrayList<MovieItemModel>>> array_search_result = new ArrayList<>();
    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_search_result);

        txt_title = (TextView) findViewById(R.id.txt_title);
        clock = (TextClock) findViewById(R.id.txt_clock);
        // "ClockType" defaults to 24 hours. The chosen pattern goes through setFormat12Hour in
        // both cases, and any other stored value leaves the clock's own format.
        String hoursType = SharePrefUtil.getString(this, "ClockType", Constant.HOURS_24);
        if (hoursType.equals(Constant.HOURS_24)) {
            clock.setFormat12Hour(Constant.HOURS_FORMAT_24);
        } else if (hoursType.equals(Constant.HOURS_12)) {
            clock.setFormat12Hour(Constant.HOURS_FORMAT_12);
        }


        recyclerView_search_result = (RecyclerView) findViewById(R.id.recyclerView_search_result);
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        progressHUD.show();

        gson = new Gson();

        String searchTitle = getIntent().getStringExtra("SearchTitle");
        Type mediaType = new TypeToken<ArrayList<MediaModel>>() {
        }.getType();
        // Gson yields null when the extra is missing, which the check below allows for.
        array_media = gson.fromJson(getIntent().getStringExtra("ResultArray"), mediaType);
        txt_title.setText(searchTitle);
        adapter = new SearchResultAdapter(SearchResultActivity.this, array_search_result);
        recyclerView_search_result.setAdapter(adapter);

        // The lookup chain starts at index 0 only when there is something to look up.
        if (array_media != null && array_media.size() > 0) {
            GetSearchResultData(0);
        }

    }

    private void GetSearchResultData(int index) {

        // Base case: every entry has been handled, whether it was found, not found or failed.
        if (index == array_media.size()) {
            if (array_movie.size() > 0) {
                HashMap<String, ArrayList<MovieItemModel>> map = new HashMap<>();
                map.put(Menu.Movies.toString(), array_movie);
                array_search_result.add(map);
            }

            if (array_serie.size() > 0) {
                HashMap<String, ArrayList<MovieItemModel>> map = new HashMap<>();
                map.put(Menu.Series.toString(), array_serie);
                array_search_result.add(map);
            }

            if (array_search_result.size() == 0) {
                Utils.handleError(SearchResultActivity.this, "There is no result. Please try again.");
            } else {
                adapter.refreshResult(array_search_result);
            }
            progressHUD.dismiss();
        } else {
            String id = array_media.get(index).getMedia_ID();

            // Strip year and date suffixes from the title before querying
            String title = array_media.get(index).getMedia_Title().replaceAll("-\\s\\d\\d\\d\\d", "").replaceAll("\\(\\d\\d\\d\\d\\)", "").replaceAll("\\-\\d\\d\\-\\d\\d", "").replaceAll("\\-\\s\\d\\d\\.\\d\\d\\.", "").replaceAll("\\d\\d\\.\\d\\d\\.", "").trim();
            String type = array_media.get(index).getMedia_Type();
            // Entries of types other than Movies and Series still go to search/multi, but they are
            // added to neither list below.
            String url = API.TMDB_HOSTING_URL + "search/multi";
            if (type.equals(DBKey.Movies.toString())) {
                url = API.TMDB_HOSTING_URL + "search/movie";
            } else if (type.equals(DBKey.Series.toString())) {
                url = API.TMDB_HOSTING_URL + "search/tv";
            }
            // The next request starts only from inside this one's callback, so requests never
            // overlap and the results keep the input order.
            AndroidNetworking.get(url)
                    .addHeaders("Accept", "application/json")
                    .addQueryParameter("api_key", Constant.SERIE_API_KEY)
                    .addQueryParameter("language", Constant.API_LANGUAGE)
                    .addQueryParameter("query", title)
                    .addQueryParameter("page", "1")
                    .addQueryParameter("include_adult", "false")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                try {
                                    JSONArray resultsArray = response.getJSONArray("results");
                                    if (resultsArray.length() > 0) {

                                        JSONObject mediaObject = resultsArray.getJSONObject(0);
                                        MovieItemModel newModel = new MovieItemModel();
                                        newModel.setId(Integer.parseInt(id));
                                        newModel.setTitle(title);
                                        newModel.setDescription(mediaObject.getString("overview"));
                                        String imagePath = API.MOVIES_IMAGE_HOSTING_URL + mediaObject.getString("backdrop_path");
                                        String videoPath = API.MOVIES_IMAGE_HOSTING_URL_BG + mediaObject.getString("backdrop_path");
                                        newModel.setImage_path(imagePath);
                                        newModel.setVideo_path(videoPath);
                                        newModel.setRating(mediaObject.getLong("vote_average"));
                                        newModel.setTmdbid(mediaObject.getString("id"));
                                        // A hit without genre_ids throws here, and the catch then
                                        // drops that entry entirely.
                                        JSONArray genreArray = mediaObject.getJSONArray("genre_ids");
                                        ArrayList<Integer> array_genre_ids = new ArrayList<>();
                                        for (int i = 0; i < genreArray.length(); i++) {
                                            array_genre_ids.add(genreArray.getInt(i));
                                        }
                                        newModel.setGenre_ids(array_genre_ids);

                                        if (type.equals(DBKey.Movies.toString())) {
                                            newModel.setReleaseDate(mediaObject.getString("release_date"));
                                            array_movie.add(newModel);
                                        } else if (type.equals(DBKey.Series.toString())) {
                                            newModel.setReleaseDate(mediaObject.getString("first_air_date"));
                                            array_serie.add(newModel);

                                        }

                                    } else {
                                        // No hit still yields an entry with the local id, the
                                        // cleaned title and a placeholder description, but no
                                        // image paths or rating.
                                        MovieItemModel newModel = new MovieItemModel();
                                        newModel.setId(Integer.parseInt(id));
                                        newModel.setTitle(title);
                                        newModel.setDescription("No description available");
                                        if (type.equals(DBKey.Movies.toString())) {
                                            array_movie.add(newModel);
                                        } else if (type.equals(DBKey.Series.toString())) {
                                            array_serie.add(newModel);

                                        }
                                    }
                                    // Every path, including parse and network errors, moves on to
                                    // the next index, so the chain always reaches the base case.
                                    GetSearchResultData(index + 1);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    GetSearchResultData(index + 1);

                                }
                            } else {
                                GetSearchResultData(index + 1);
                            }

                        }

                        @Override
                        public void onError(ANError anError) {
                            GetSearchResultData(index + 1);
                        }
                    });
        }

    }
}
