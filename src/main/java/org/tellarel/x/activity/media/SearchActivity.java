/*
 * Lets the user search the locally stored movies and series by title and opens online details for
 * the chosen one. DatabaseHelper supplies every stored title for the first list, and on each text
 * change it supplies separate movie and series matches, which are concatenated into
 * array_media_searched and shown through CustomSearchAdapter. Tapping a row, or pressing the
 * search button when exactly one match is shown, calls getMediaDetails. That method looks the
 * title up on the TMDB search API and opens MoviesDetailActivity with the first hit. Several
 * matches are handed to SearchResultActivity as JSON instead.
 */
package org.tellarel.x.activity.media;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import org.tellarel.x.API;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.adapter.CustomSearchAdapter;
import org.tellarel.x.db.DatabaseHelper;
import org.tellarel.x.enums.DBKey;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.interfaces.SearchItemSelectLitener;
import org.tellarel.x.model.MediaModel;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView search_recyclerView;
    private EditText edt_search_title;
    private ImageButton btn_search;
    private DatabaseHelper databaseHelper;
    private CustomSearchAdapter adapter;
    /**
     * Spinner shown for the duration of one detail lookup.
     */
    KProgressHUD progressHUD;

    /**
     * All stored titles, used only as the adapter's first list.
     */
    ArrayList<MediaModel> array_media = new ArrayList<>();
    /**
     * Movie matches followed by series matches for the current text; this is the list sent on to
     * the result screen.
     */
    ArrayList<MediaModel> array_media_searched = new ArrayList<>();
    ArrayList<MediaModel> array_searched_movie = new ArrayList<>();
    ArrayList<MediaModel> array_searched_serie = new ArrayList<>();
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_search);

        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        databaseHelper = new DatabaseHelper(SearchActivity.this);
        array_media = databaseHelper.getMovieSerieData();

        btn_search = (ImageButton) findViewById(R.id.imgBtn_search);
        btn_search.setOnClickListener(this);
        // Not focusable until the first text change, so D-pad focus cannot land on the button
        // while nothing has been typed.
        btn_search.setFocusable(false);

        edt_search_title = (EditText) findViewById(R.id.edt_search);
        edt_search_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns both database queries with the whole text and replaces the
                // lists; movies always come before series in the combined list.
                String key = s.toString();
                array_media_searched.clear();
                array_searched_movie.clear();
                array_searched_serie.clear();
                array_searched_movie.addAll(databaseHelper.getMovieData(key));
                array_searched_serie.addAll(databaseHelper.getSerieData(key));
                array_media_searched.addAll(array_searched_movie);
                array_media_searched.addAll(array_searched_serie);
                adapter.refresh(array_media_searched);
                btn_search.setFocusable(true);
            }
        });

        search_recyclerView = (RecyclerView) findViewById(R.id.search_recyclerView);
        adapter = new CustomSearchAdapter(SearchActivity.this, array_media, new SearchItemSelectLitener() {
            @Override
            public void onSelectSearchTitle(MediaModel mediaModel) {

                getMediaDetails(mediaModel);
            }
        });
        search_recyclerView.setAdapter(adapter);

        // Fills the result lists with the key "%" without refreshing the adapter, so
        // array_media_searched has content before any typing.
        array_media_searched.clear();
        array_searched_movie.clear();
        array_searched_serie.clear();
        array_searched_movie.addAll(databaseHelper.getMovieData("%"));
        array_searched_serie.addAll(databaseHelper.getSerieData("%"));
        array_media_searched.addAll(array_searched_movie);
        array_media_searched.addAll(array_searched_serie);

    }

    private void handleSearch() {
        // Counts what the adapter currently holds. None shows an error, one opens its details
        // directly, and more opens the result screen with the typed text and the matches as JSON.
        if (adapter.array_temp.size() == 0) {
            Utils.handleError(this, "No Search Result. Please try again.");
        } else if (adapter.array_temp.size() == 1) {

            MediaModel mediaModel = array_media_searched.get(0);
            getMediaDetails(mediaModel);
        } else {
            Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
            intent.putExtra("SearchTitle", edt_search_title.getText().toString());
            intent.putExtra("ResultArray", gson.toJson(array_media_searched));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBtn_search:
                handleSearch();
                break;
        }
    }

    private void getMediaDetails(MediaModel mediaModel) {
        progressHUD.show();
        String id = mediaModel.getMedia_ID();
        String title = mediaModel.getMedia_Title();
        String type = mediaModel.getMedia_Type();
        // Defaults to the multi search; the Movies and Series types each pick their own endpoint.
        String url = API.TMDB_HOSTING_URL + "search/multi";
        if (type.equals(DBKey.Movies.toString())) {
            url = API.TMDB_HOSTING_URL + "search/movie";
        } else if (type.equals(DBKey.Series.toString())) {
            url = API.TMDB_HOSTING_URL + "search/tv";
        }
        // Requests only the first page with adult titles excluded, and the query is the stored
        // title unchanged.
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

                                    // Only the first listed hit is used, whatever else the page
                                    // holds.
                                    JSONObject mediaObject = resultsArray.getJSONObject(0);
                                    MovieItemModel newModel = new MovieItemModel();
                                    // Keeps the local database id here, while the service's own id
                                    // goes into tmdbid.
                                    newModel.setId(Integer.valueOf(id));
                                    newModel.setTitle(title);
                                    newModel.setDescription(mediaObject.getString("overview"));
                                    // A hit without a backdrop leaves both paths empty, so the banner is shown.
                                    String imagePath = mediaObject.isNull("backdrop_path") ? "" : API.MOVIES_IMAGE_HOSTING_URL + mediaObject.getString("backdrop_path");
                                    String videoPath = mediaObject.isNull("backdrop_path") ? "" : API.MOVIES_IMAGE_HOSTING_URL_BG + mediaObject.getString("backdrop_path");
                                    newModel.setImage_path(imagePath);
                                    newModel.setVideo_path(videoPath);
                                    // getLong truncates the vote average, so 7.8 becomes 7.
                                    newModel.setRating(mediaObject.getLong("vote_average"));
                                    newModel.setTmdbid(mediaObject.getString("id"));
                                    Intent intent = new Intent(SearchActivity.this, MoviesDetailActivity.class);


                                    // For any other type, no release date and no "Type" extra are
                                    // set before the screen opens.
                                    if (type.equals(DBKey.Movies.toString())) {
                                        newModel.setReleaseDate(mediaObject.getString("release_date"));
                                        intent.putExtra("Type", Menu.Movies.toString());
                                    } else if (type.equals(DBKey.Series.toString())) {
                                        newModel.setReleaseDate(mediaObject.getString("first_air_date"));
                                        intent.putExtra("Type", Menu.Series.toString());
                                    }

                                    intent.putExtra("Movie", gson.toJson(newModel));
                                    startActivity(intent);


                                } else {
                                    Utils.handleError(SearchActivity.this, "There is no search result. Please try again.");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("Result-->", "exception");
                                Utils.handleError(SearchActivity.this, "Search part - Get Media details parsing error. Please try again.");
                            }
                        } else {
                            Log.e("Response--->", "empty response");
                        }
                        // Reached after both the success branch and the parse-error branch, so the
                        // spinner is hidden either way; onError hides it itself.
                        progressHUD.dismiss();

                    }

                    @Override
                    public void onError(ANError anError) {
                        progressHUD.dismiss();
                        Log.e("Error--->", String.valueOf(anError.getLocalizedMessage()));
                        Utils.handleError(SearchActivity.this, "Search part - Get Media details getting Network Error. Please check your network and please try again.");
                    }
                });
    }
}
