/*
 * Shows the detail and player screen for one movie or series passed in the intent as JSON, and
 * reports how far it was watched. onCreate fills the views and then starts POST requests. A movie
 * goes to getMovieData, while a series runs getSerieListWith, getLatestEpisodeID and getSerieData
 * in turn. Each success stores movie_url and hands it to playVideo, and onPlayerError retries that
 * URL under the remaining stream types. Two back presses within three seconds send the position
 * through recordMediaToServer, which broadcasts locally and finishes. Subtitles pass from
 * selectLanguage through a lookup, a gzip download and extraction into playVideowithSubTitle.
 */
package org.tellarel.x.activity.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.activity.auth.PinCodeVerifyActivity;
import org.tellarel.x.activity.payment.IPTVAccessPaymentActivity;
import org.tellarel.x.enums.Language;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for all five buttons and its own player listener. All
 * handlers share the fields below, so a callback in one place changes what the next request or key
 * press does.
 */
public class MoviesDetailActivity extends AppCompatActivity implements View.OnClickListener, Player.EventListener {
    /**
     * Parsed from the "Movie" extra in onCreate. It is serialized back to JSON in every local
     * broadcast so the receiver can match the same item.
     */
    MovieItemModel movie;
    PlayerView playerView;
    /**
     * Built in onCreate after the first data request has already been sent, and released in
     * onDestroy. playVideo and the pause helpers check it for null; recordMediaToServer and
     * playVideowithSubTitle call it directly.
     */
    ExoPlayer player;
    /**
     * layout_overlay and fade_view are shown and hidden together in most places. Only the
     * overlay's visibility is tested by onResume, onUserInteraction and dispatchKeyEvent.
     */
    ConstraintLayout layout_overlay;
    View fade_view;

    Button btn_play, btn_favorite, btn_subtitle, btn_episodes,btn_play_from_start;
    ImageView img_logo;

    /**
     * handler schedules the ten-second overlay hide, and handler_stop schedules the three-second
     * reset of the back-press flag. Both are created in onCreate without a looper argument, so
     * their runnables run on the main thread.
     */
    Handler handler, handler_stop;
    Runnable hideOverlayRunnable, resetBackPressRunnable;

    TextView txt_title,txt_review,txt_releaseDate;
    RatingBar ratingBar_movie;

    /**
     * Holds the movie id for movies and the series id for series. The same value is sent as
     * "movieid" or "serieid" depending on type.
     */
    int movieid = 0;
    /**
     * Only passed on to EpisodeActivity.
     */
    String tmdbid = "";
    /**
     * The "Type" extra, compared with the Menu.Movies and Menu.Series names to pick every
     * movie-or-series branch. Any other value loads nothing and records nothing.
     */
    String type = "";
    /**
     * Episode name in the "S<season> E<episode>" form, e.g. "S03 E01". getSubtitleRequestUrl
     * splits it on the space and the letters, and the next-episode step finds it in array_season
     * by exact match.
     */
    String episodeID = "S01 E01";

    String title = "";
    /**
     * Last source built by buildMediaSourceWithType, without subtitles. Subtitle merges wrap this
     * one, so changing the language replaces the old track instead of stacking another.
     */
    MediaSource mediaSource;
    /**
     * One factory shared by the video sources and the subtitle source.
     */
    DefaultDataSourceFactory dataSourceFactory;
    /**
     * Empty until the first STATE_READY, then holds the UTC start of this viewing.
     * recordMediaToServer posts a record only when it is non-empty, and failed loads clear it so a
     * later exit skips the record.
     */
    String str_start_time = "";
    /**
     * Stream URL of the current movie or episode, set by getMovieData and getSerieData. While it
     * is empty, the play buttons leave the player untouched.
     */
    String movie_url = "";

    /**
     * Index into the language dialog's items, where 0 is "Off". It outlives the dialog, so the
     * next opening preselects the last choice.
     */
    int selected_index = 0;
    /**
     * Language name used for the subtitle track's code and in the not-found message.
     */
    String selected_language = "Off";
    /**
     * True only after a subtitle source has been merged in, and cleared by playVideo. Choosing
     * "Off" re-prepares the plain source only while this is set.
     */
    boolean isSubtitleON = false;
    /**
     * Armed by the first back press and cleared three seconds after the latest press. A second
     * press while it is armed ends the viewing.
     */
    boolean is_pressed_back = false;
    /**
     * Chooses whether the favorite button adds or removes.
     */
    boolean is_added_favorite = false;
    /**
     * Set by the play/pause key. While true, onUserInteraction cancels the auto-hide so the paused
     * overlay stays up.
     */
    boolean is_pause_state = false;

    LocalBroadcastManager localBroadcastManager;

    /**
     * The downloaded gzip archive and its extracted .srt share the app's external files directory.
     * Each new download overwrites the same two files.
     */
    String sub_download_path = "";
    String sub_extract_path = "";
    /**
     * Every episode name in server order. indexOf on this list steps to the next or previous
     * episode.
     */
    ArrayList<String> array_season = new ArrayList<>();
    /**
     * Maps a season prefix such as "S01" to its episode names. Insertion order keeps seasons in
     * the order they first appear, and the map is handed to EpisodeActivity as JSON.
     */
    LinkedHashMap<String, ArrayList<String>> map_season = new LinkedHashMap<>();

    Gson gson = new Gson();

    /**
     * Type of the source built last. onPlayerError removes it from array_media_types before
     * choosing the next type.
     */
    int current_media_type = C.TYPE_OTHER;
    /**
     * Candidate stream types. Entries are only removed in this class, so each type is tried once
     * per screen, and an emptied list ends in the error dialog.
     */
    ArrayList<Integer> array_media_types = new ArrayList<>(Arrays.asList(C.TYPE_OTHER, C.TYPE_HLS, C.TYPE_SS, C.TYPE_DASH));

    /**
     * Sent as the list's toString, e.g. "[28, 12]", with each watch record.
     */
    ArrayList<Integer> genre_ids = new ArrayList<>();

    /**
     * Net favorite change made on this screen: "Added", "Removed", or empty when there was none or
     * the changes cancelled out. It is sent as the "Favorite" extra of every broadcast. Example:
     * adding then removing goes from "" to "Added" and back to "".
     */
    String str_favorite_status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_movies_detail);

        layout_overlay = findViewById(R.id.layout_overlay);
        playerView = findViewById(R.id.player_view);
        // The controller starts hidden and does not show itself, so the overlay buttons get the
        // first screen. Key releases bring the controller up later.
        playerView.setControllerAutoShow(false);
        playerView.hideController();

        fade_view = findViewById(R.id.fade_view);
        img_logo = findViewById(R.id.img_logo);

        btn_play = findViewById(R.id.btn_play);
        btn_favorite = findViewById(R.id.btn_favorite);
        btn_subtitle = findViewById(R.id.btn_subtitles);
        btn_episodes = findViewById(R.id.btn_episodes);
        btn_play_from_start = findViewById(R.id.btn_play_from_start);
        btn_play.setOnClickListener(this);
        btn_favorite.setOnClickListener(this);
        btn_episodes.setOnClickListener(this);
        btn_subtitle.setOnClickListener(this);
        btn_play_from_start.setOnClickListener(this);

        // Enabled only after getSerieListWith has grouped the last episode, so EpisodeActivity
        // receives a filled season map.
        btn_episodes.setEnabled(false);
        // Shown once there is a saved resume point or the player was paused.
        btn_play_from_start.setVisibility(View.GONE);

        txt_title = findViewById(R.id.txt_movie_title);
        txt_review = findViewById(R.id.txt_review);
        txt_releaseDate = findViewById(R.id.txt_release_date);
        ratingBar_movie = findViewById(R.id.ratingBar_movie);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        sub_download_path = getExternalFilesDir(null).getAbsolutePath() + "/subtitle.gz";
        sub_extract_path = getExternalFilesDir(null).getAbsolutePath() + "/subtitle.srt";

        Intent intent = getIntent();
        // Both extras are required: type is dereferenced in the branch below, and the movie's
        // getters are called at once.
        type = intent.getStringExtra("Type");
        movie = gson.fromJson(intent.getStringExtra("Movie"), MovieItemModel.class);
        movieid = movie.getId();
        tmdbid = movie.getTmdbid();
        title = movie.getTitle();
        genre_ids = movie.getGenre_ids();

        String video_path = movie.getVideo_path();
        if (video_path != null && !video_path.isEmpty()) {
            // Picasso loads asynchronously and a failed load shows the error drawable, so the
            // catch only covers exceptions thrown while building the request. Both memory policies
            // apply, so the image neither reads from nor fills the memory cache.
            try {
                Picasso.get()
                        .load(video_path)
                        .placeholder(R.drawable.img_load)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_STORE)
                        .error(R.drawable.banner)
                        .into(img_logo);
            }catch (Exception e){
                img_logo.setImageResource(R.drawable.banner);
            }
        } else {
            img_logo.setImageResource(R.drawable.banner);
        }

        txt_title.setText(title);
        txt_review.setText(movie.getDescription());
        txt_releaseDate.setText(movie.getReleaseDate());
        // Halved as a float, so a rating of 7 shows as 3.5 stars.
        ratingBar_movie.setRating((float) movie.getRating() / 2);

        // Uses the app-wide favorites list that is already loaded, so the button shows its state
        // before any request returns.
        checkFavoriteMovie();

        // A movie loads its stream at once. A series first needs the episode list to know which
        // episode to play.
        if (type.equalsIgnoreCase(Menu.Movies.toString())) {
            btn_episodes.setVisibility(View.GONE);
            getMovieData(movieid);
        } else if (type.equalsIgnoreCase(Menu.Series.toString())) {
            btn_episodes.setVisibility(View.VISIBLE);
            getSerieListWith(movieid);
        }

        handler = new Handler();
        handler_stop = new Handler();
        // Only hides the overlay; the next startHandler shows both views again.
        hideOverlayRunnable = new Runnable() {
            @Override
            public void run() {
                fade_view.setVisibility(View.GONE);
                layout_overlay.setVisibility(View.GONE);
            }
        };
        resetBackPressRunnable = new Runnable() {
            @Override
            public void run() {
                is_pressed_back = false;
            }
        };

        // Adaptive selection lets the player switch between renditions inside HLS, DASH or
        // SmoothStreaming sources.
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
        String userAgent = Util.getUserAgent(this, "Forb_ExoPlayer");
        dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
        player = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        playerView.setPlayer(player);
        // Registers onPlayerStateChanged and onPlayerError; releasePlayer removes the listener
        // again.
        player.addListener(this);

        // Cancels any pending hide before showing the overlay and scheduling a new hide. Without
        // the stop, two hides could be queued.
        stopHandler();
        startHandler();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // STATE_READY also fires after seeks and re-prepares. Only the first one sets the start
        // time and hides the logo.
        if (playbackState == Player.STATE_READY) {
            if (str_start_time.isEmpty()) {
                str_start_time = Utils.getUTCTime();
                img_logo.setVisibility(View.GONE);
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // At the end, a series moves on to the next episode. A movie is reported as
            // "autoplay", and the record's response finishes the screen.
            if (type.equalsIgnoreCase(Menu.Series.toString())) {
                playNextVideo();
            } else if (type.equalsIgnoreCase(Menu.Movies.toString())) {
                recordMediaToServer("autoplay", false);
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Fall back to the next media type that has not failed yet
        array_media_types.remove(Integer.valueOf(current_media_type));
        // The fallback reuses movie_url, so it only works after a data request has set the URL;
        // before that the list is drained with empty sources.
        // The source that is tried is kept in mediaSource, so a subtitle is merged over it.
        if (array_media_types.size() > 0) {
            // Example: a URL ending in .m3u8 is first built as HLS. If that fails, the list
            // becomes OTHER, SS, DASH, so a progressive source is tried next, then
            // SmoothStreaming, then DASH. A fourth failure shows the dialog.
            mediaSource = buildMediaSourceWithType(movie_url, array_media_types.get(0));
            player.prepare(mediaSource);
        } else {
            // The dialog's button broadcasts the favorite state and closes the screen without
            // recording a position.
            playerErrorAlert("Sorry, it looks like this isn't working right now. Try again later or contact your media provider.");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (layout_overlay.getVisibility() == View.VISIBLE) {
            // Puts focus on the first overlay button so remote or D-pad navigation starts there.
            btn_play.requestFocus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            // Only a player that is already prepared and READY is restarted here; onStop had
            // paused it.
            if (player.getPlaybackState() == Player.STATE_READY) {
                player.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back alone does not close the screen; it
        // finishes through recordMediaToServer and its callbacks. A second press within three
        // seconds blocks touch input, pauses playback and reports "stop".
        if (is_pressed_back) {
            if (player != null) {
                setUnClickableMode();
                pausePlayer();
                recordMediaToServer("stop", false);
            }

        } else {
            is_pressed_back = true;
        }

        // Each press restarts the three-second window. Example: presses at 0 s and 2 s end the
        // viewing, while presses at 0 s and 4 s only re-arm the flag.
        if (handler_stop != null) {
            handler_stop.removeCallbacks(resetBackPressRunnable);
            handler_stop.postDelayed(resetBackPressRunnable, 3000);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key while the overlay shows restarts its ten-second hide. In the pause
        // state, the new timer is cancelled at once, so the overlay stays until a button is
        // chosen.
        if (layout_overlay.getVisibility() == View.VISIBLE) {
            stopHandler();
            startHandler();

            if (is_pause_state) {
                stopHandler();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing keeps the source and position, which onStart picks up again.
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        // Clears the touch block that setUnClickableMode may leave when the screen finishes during
        // a request. It also removes both pending runnables so neither touches views after
        // destruction.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopHandler();
        if (handler_stop != null) {
            handler_stop.removeCallbacks(resetBackPressRunnable);
        }
        if (player != null) {
            releasePlayer();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key releases are handled, so a held key acts once. The event still reaches super
        // below, which drives onUserInteraction, onBackPressed and focus movement.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Any key release while the overlay is hidden brings up the player controller.
            if (layout_overlay.getVisibility() != View.VISIBLE) {
                playerView.showController();
            }

            switch (event.getKeyCode()) {
                // Play/pause always pauses and opens the overlay with Resume. is_pause_state is
                // set before super calls onUserInteraction, so the auto-hide is cancelled within
                // the same event.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    is_pause_state = true;
                    fade_view.setVisibility(View.VISIBLE);
                    layout_overlay.setVisibility(View.VISIBLE);
                    btn_play.setText("Resume");
                    btn_play.requestFocus();
                    btn_play_from_start.setVisibility(View.VISIBLE);

                    pausePlayer();
                    break;
                // Back only opens the overlay, without pausing. onBackPressed, reached through
                // super, counts the presses.
                case KeyEvent.KEYCODE_BACK:
                    if (layout_overlay.getVisibility() != View.VISIBLE) {
                        fade_view.setVisibility(View.VISIBLE);
                        layout_overlay.setVisibility(View.VISIBLE);
                        btn_play.setText("Resume");
                        btn_play.requestFocus();
                        btn_play_from_start.setVisibility(View.VISIBLE);
                    }
                    break;

            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Restarts the current URL from the beginning: playVideo with "start" does no seek, and
        // preparing a new source starts at position zero.
        if (v.getId() == R.id.btn_play_from_start) {
            if (!movie_url.isEmpty()) {
                is_pause_state = false;
                fade_view.setVisibility(View.GONE);
                layout_overlay.setVisibility(View.GONE);
                playerView.showController();
                playVideo(movie_url, "start", null);
            }
        } else if (v.getId() == R.id.btn_play) {
            // Resumes the prepared source at its current position. Without a URL, only the overlay
            // closes.
            if (!movie_url.isEmpty()) {
                startPlayer();
            }
            is_pause_state = false;
            fade_view.setVisibility(View.GONE);
            layout_overlay.setVisibility(View.GONE);
            playerView.showController();

        } else if (v.getId() == R.id.btn_favorite) {
            // Touch input and the button stay blocked until the request's callback calls
            // backToClickable, so the button cannot be pressed again while a request is pending.
            setUnClickableMode();
            btn_favorite.setEnabled(false);

            // The local flag picks add or remove, and the type picks the movie or series endpoint.
            if (is_added_favorite) {
                if (type.equalsIgnoreCase(Menu.Movies.toString())) {
                    removeFavoriteMovie(movieid);
                } else if (type.equalsIgnoreCase(Menu.Series.toString())) {
                    removeFavoriteSerie(movieid);
                }
            } else {
                if (type.equalsIgnoreCase(Menu.Movies.toString())) {
                    addFavoriteMovie(movieid);
                } else if (type.equalsIgnoreCase(Menu.Series.toString())) {
                    addFavoriteSerie(movieid);
                }

            }

        } else if (v.getId() == R.id.btn_subtitles) {
            selectLanguage();
        } else if (v.getId() == R.id.btn_episodes) {
            // The overlay is hidden while EpisodeActivity is open. onActivityResult either plays
            // the picked episode or shows the overlay again.
            layout_overlay.setVisibility(View.GONE);
            fade_view.setVisibility(View.GONE);

            Intent intent_episode = new Intent(MoviesDetailActivity.this, EpisodeActivity.class);
            intent_episode.putExtra("serieid", movieid);
            intent_episode.putExtra("tmdbid", tmdbid);
            intent_episode.putExtra("title", movie.getTitle());
            intent_episode.putExtra("mapSeason", gson.toJson(map_season));
            // Request code 120 is matched in onActivityResult.
            startActivityForResult(intent_episode, 120);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 120) {
            // A picked episode is played from its start with "Play". Without a data intent, the
            // previous episodeID is loaded again.
            if (resultCode == RESULT_OK) {
                fade_view.setVisibility(View.GONE);
                if (data != null) {
                    episodeID = data.getStringExtra("episodeID");
                }
                getSerieData(movieid, episodeID, "Play");
            } else if (resultCode == RESULT_CANCELED) {
                // The auto-hide is not rescheduled here, so the overlay stays up until an
                // interaction restarts the timer.
                fade_view.setVisibility(View.VISIBLE);
                layout_overlay.setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Matches on id only, for movies and series alike, and only switches the button to its
     * Unfavorite look. With no match, the layout's default text stays.
     */
    private void checkFavoriteMovie() {
        ArrayList<MovieItemModel> array_favorite_movie = BoxXApp.getArray_favorite_movie();
        // The flag is set false only for an empty list. With entries but no match, it keeps its
        // initial false.
        if (array_favorite_movie.size() > 0) {
            for (MovieItemModel favorite : array_favorite_movie) {
                if (favorite.getId() == movieid) {
                    is_added_favorite = true;
                    Drawable drawable_favorite = getResources().getDrawable(R.drawable.ic_unfavorite);
                    btn_favorite.setText("Unfavorite");
                    btn_favorite.setCompoundDrawablesWithIntrinsicBounds(drawable_favorite, null, null, null);
                    break;
                }
            }
        } else {
            is_added_favorite = false;
        }
    }

    /**
     * Uses a single-button layout with the item title as heading. Its OK handler ends the screen
     * the same way a never-started viewing does, by broadcasting "FavoriteState" and finishing.
     */
    private void playerErrorAlert(String message) {
        View view_dialog = LayoutInflater.from(this)
                .inflate(R.layout.custom_dialog_singlebutton, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view_dialog);
        TextView titleTextview = (TextView) view_dialog.findViewById(R.id.txt_title);
        TextView messageTextView = (TextView) view_dialog.findViewById(R.id.txt_message);
        titleTextview.setText(title);
        messageTextView.setText(message);
        Button btn_ok = view_dialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent("FavoriteState");
                intent.putExtra("Type", type);
                intent.putExtra("Movie", gson.toJson(movie));
                intent.putExtra("Favorite", str_favorite_status);
                localBroadcastManager.sendBroadcast(intent);
                finish();
            }
        });
        dialog.show();

    }

    /**
     * Shows the overlay and schedules its hide in ten seconds. It does not cancel an earlier
     * schedule, so callers run stopHandler first.
     */
    private void startHandler() {
        if (handler != null) {
            fade_view.setVisibility(View.VISIBLE);
            layout_overlay.setVisibility(View.VISIBLE);
            handler.postDelayed(hideOverlayRunnable, 10000);
        }
    }

    /**
     * Cancels a pending hide and leaves the overlay as it is.
     */
    private void stopHandler() {
        if (handler != null) {
            handler.removeCallbacks(hideOverlayRunnable);
        }
    }

    /**
     * Only toggles playWhenReady, keeping the prepared source and position, so startPlayer resumes
     * from the same point.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void startPlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * The listener is removed first so release delivers no more callbacks into this activity.
     */
    private void releasePlayer() {
        player.removeListener(this);
        player.release();
    }

    /**
     * Builds the source for the given stream type and, as a side effect, records that type in
     * current_media_type for onPlayerError. Any value other than DASH, SS or HLS becomes a
     * progressive source.
     */
    private MediaSource buildMediaSourceWithType(String url, int type) {
        Uri uri = Uri.parse(url);
        MediaSource mediaSource = null;
        if (type == C.TYPE_DASH) {
            current_media_type = C.TYPE_DASH;
            mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
        } else if (type == C.TYPE_SS) {
            current_media_type = C.TYPE_SS;
            mediaSource = new SsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
        } else if (type == C.TYPE_HLS) {
            current_media_type = C.TYPE_HLS;
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            current_media_type = C.TYPE_OTHER;
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        return mediaSource;
    }

    /**
     * "start" plays from zero, "resume" returns to the current position after re-preparing, and
     * "continue" seeks near the server's break time.
     */
    private void playVideo(String path, String startType, String str_break_time) {
        // Util.inferContentType judges by the path's extension. For example, a path ending in .mpd
        // gives DASH, and one with no known extension gives OTHER.
        mediaSource = buildMediaSourceWithType(path, Util.inferContentType(Uri.parse(path)));
        if (player != null) {
            // Read before prepare, because preparing the new source resets the position.
            long currentPosition = player.getCurrentPosition();
            player.prepare(mediaSource);
            startPlayer();
            // The newly built source carries no subtitle track.
            isSubtitleON = false;
            if (startType.equals("resume")) {
                if (currentPosition > 0) {
                    player.seekTo(currentPosition);
                }
            } else if (startType.equals("continue")) {
                // Starts three seconds before the saved break. If Utils.getPlayedMilliTime gives
                // 65000, playback seeks to 62000. At 3000 or less the difference is not positive,
                // so it seeks to the break itself, e.g. 2000.
                long seek_time = Utils.getPlayedMilliTime(str_break_time) - 3000;
                if (seek_time > 0) {
                    player.seekTo(seek_time);
                } else {
                    player.seekTo(Utils.getPlayedMilliTime(str_break_time));
                }
            }
        }
    }

    /**
     * Merges the extracted SRT file as a text track over the current source and keeps the
     * position. Before playVideo has built a source there is nothing to merge over.
     */
    private void playVideowithSubTitle(String selected_language) {
        if (mediaSource == null) return;
        // Spanish and Italian get their own language codes; every other value falls back to "en".
        String language = "en";
        if (!selected_language.equals(Language.English.toString())) {
            if (selected_language.equals(Language.Spanish.toString())) {
                language = "es";
            } else if (selected_language.equals(Language.Italian.toString())) {
                language = "it";
            }
        }

        Format format_subtitle = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, Format.NO_VALUE, language);
        Uri subtitle = Uri.parse(sub_extract_path);
        // The SRT is read from the extracted local file through the same data source factory, with
        // its duration left unset.
        MediaSource source_sub = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(subtitle, format_subtitle, C.TIME_UNSET);

        // Built over the plain source, not over the previous merge, so picking another language
        // replaces the subtitle track.
        MediaSource media_plus_sub = new MergingMediaSource(mediaSource, source_sub);
        // The position is saved and restored because prepare starts the merged source from zero.
        long currentPosition = player.getCurrentPosition();
        player.prepare(media_plus_sub);

        if (currentPosition > 0) {
            player.seekTo(currentPosition);
        }

        isSubtitleON = true;
    }

    private void playNextVideo() {
        // indexOf gives -1 for a name not in the list, which then loads the first episode. On the
        // last index, or with an empty list, the series is reported as ended.
        int current_episode_index = array_season.indexOf(episodeID);
        if (current_episode_index < array_season.size() - 1) {
            // The finished episode is reported before episodeID moves on, because
            // recordMediaToServer reads episodeID when it builds its request. The autoplay
            // response does not close the screen here.
            if (!str_start_time.isEmpty()) recordMediaToServer("autoplay", false);
            episodeID = array_season.get(current_episode_index + 1);
            getSerieData(movieid, episodeID, "Play");
        } else {
            // With isEndEpisode true, recordSerie finishes the screen on success. If playback
            // never started, recordMediaToServer broadcasts and finishes at once.
            recordMediaToServer("autoplay", true);
        }
    }

    /**
     * Loads the entry before the current one when the index is 2 or more. In every other case it
     * only sets episodeID to the first entry and loads nothing.
     */
    private void playPreviousVideo() {
        int current_episode_index = array_season.indexOf(episodeID);
        if (current_episode_index > 1) {
            episodeID = array_season.get(current_episode_index - 1);
            getSerieData(movieid, episodeID, "Play");
        } else {
            episodeID = array_season.get(0);
        }
    }

    public void selectLanguage() {
        // Index 0 is "Off". The other entries are Language names that getSubtitleRequestUrl and
        // playVideowithSubTitle map to codes.
        final String[] items = {"Off", Language.English.toString(), Language.Spanish.toString(), Language.Italian.toString()};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Choose language")
                .setSingleChoiceItems(items, selected_index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap stores the choice at once, so it is kept even if the dialog is
                        // dismissed without DONE.
                        selected_index = which;
                    }
                })
                .setPositiveButton("DONE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected_language = items[selected_index];
                        // "Off" re-prepares the plain source at the same position only when a
                        // subtitle is merged; otherwise there is nothing to remove.
                        if (selected_language.equals("Off")) {
                            if (isSubtitleON) {
                                playVideo(movie_url, "resume", null);
                            }
                        } else {
                            // Any language starts the lookup, download and extraction chain, which
                            // ends in playVideowithSubTitle.
                            getSubtitleDownloadLink(getSubtitleRequestUrl(selected_language));
                        }
                    }
                });

        builder.show();
    }

    /**
     * Posts the movie id with the device id and MAC address as form fields. The response holds
     * "result", plus "path" and "breaktime" on success.
     */
    private void getMovieData(int movieid) {
        AndroidNetworking.post(API.GET_MOVIE_DATA)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("movieid", String.valueOf(movieid))
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    // Both keys must be present. getString throws for a missing
                                    // key, which lands in the parse error branch.
                                    String path = response.getString("path");
                                    String break_time = response.getString("breaktime");

                                    movie_url = path;
                                    // An empty break time or "fully" plays from the start. Any
                                    // other value is taken as a saved position: the buttons switch
                                    // to Resume and play-from-start, and playback continues from
                                    // there.
                                    if (break_time.isEmpty()) {
                                        playVideo(path, "start", null);
                                    } else if (break_time.equals("fully")) {
                                        playVideo(path, "start", null);
                                    } else {
                                        btn_play.setText("Resume");
                                        btn_play_from_start.setVisibility(View.VISIBLE);
                                        playVideo(path, "continue", break_time);
                                    }

                                } else {
                                    String error = response.getString("error");
                                    // Trial and unpaid errors open the payment screen with the
                                    // matching type and leave this screen open underneath. Other
                                    // errors go through handleErrorMessage.
                                    if (error.equalsIgnoreCase("trial")) {
                                        Intent intent = new Intent(MoviesDetailActivity.this, IPTVAccessPaymentActivity.class);
                                        intent.putExtra("Type", "trial");
                                        startActivity(intent);
                                    } else if (error.equalsIgnoreCase("Client must pay first")) {
                                        Intent intent = new Intent(MoviesDetailActivity.this, IPTVAccessPaymentActivity.class);
                                        intent.putExtra("Type", "Client must pay first");
                                        startActivity(intent);
                                    } else {
                                        handleErrorMessage(error);
                                    }

                                }
                            } catch (JSONException jsonErr) {
                                jsonErr.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Video Details data parse error. Please try again.");
                                // Cleared so a later exit broadcasts instead of posting a record
                                // for a viewing that never loaded.
                                str_start_time = "";
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "Video Details getting Network error. Please try again.");
                        str_start_time = "";
                    }
                });
    }

    /**
     * Posts the series id, rebuilds array_season and map_season from the "data" array, then asks
     * for the last watched episode.
     */
    private void getSerieListWith(int serieID) {
        AndroidNetworking.post(API.GET_EPISODE_LIST)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("serieid", String.valueOf(serieID))
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    JSONArray jsonArr_episodes = response.getJSONArray("data");

                                    array_season.clear();
                                    map_season.clear();

                                    // An empty "data" array makes getJSONObject(0) throw, which
                                    // reports a parse error and loads nothing.
                                    String str_start_season = jsonArr_episodes.getJSONObject(0).getString("name").split(" ")[0];
                                    ArrayList<String> arr_each_season = new ArrayList<>();
                                    // Groups consecutive names by the part before the first space.
                                    // Example: "S01 E01", "S01 E02", "S02 E01" give S01 with two
                                    // names and S02 with one. A season that reappears after
                                    // another replaces its earlier list under the same key.
                                    for (int i = 0; i < jsonArr_episodes.length(); i++) {
                                        String name = jsonArr_episodes.getJSONObject(i).getString("name"); //S03 E01
                                        array_season.add(name);
                                        String str_current_season = name.split(" ")[0];
                                        if (str_start_season.equals(str_current_season)) {
                                            arr_each_season.add(name);
                                        } else {
                                            map_season.put(str_start_season, arr_each_season);
                                            arr_each_season = new ArrayList<>();
                                            arr_each_season.add(name);
                                            str_start_season = str_current_season;
                                        }

                                        // The last group is only stored here, because the loop
                                        // stores a group only when the next season begins. This is
                                        // also where the episodes button becomes usable.
                                        if (i == jsonArr_episodes.length() - 1) {
                                            map_season.put(str_start_season, arr_each_season);
                                            btn_episodes.setEnabled(true);
                                        }
                                    }

                                    // Chained here so the episode list exists before getSerieData
                                    // or playNextVideo index into it.
                                    getLatestEpisodeID(movieid);
                                } else {
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Episode list parsing error");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "Episode list getting Network Error.Please try again.");
                    }
                });
    }

    /**
     * Sent at high priority. Success gives the last episode in "last" and resumes it through
     * getSerieData with "Resume".
     */
    private void getLatestEpisodeID(int serieID) {
        AndroidNetworking.post(API.GET_LAST_WATCHED_EPISODEID)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("serieid", String.valueOf(serieID))
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    episodeID = response.getString("last");
                                    getSerieData(movieid, episodeID, "Resume");
                                } else {
                                    String error = response.getString("error");
                                    // The invalid-code error opens the PIN screen with KeepState
                                    // and closes this one. An unwatched series starts at the first
                                    // listed episode.
                                    if (error.equalsIgnoreCase("Your snapp code is invalid")) {
                                        Intent intent = new Intent(MoviesDetailActivity.this, PinCodeVerifyActivity.class);
                                        intent.putExtra("KeepState", true);
                                        startActivity(intent);
                                        finish();
                                    } else if (error.equalsIgnoreCase("serie not watched by this user")) {
                                        episodeID = array_season.get(0);
                                        getSerieData(movieid, episodeID, "Resume");
                                    } else {
                                        Utils.handleError(MoviesDetailActivity.this, error);
                                    }
                                }
                            } catch (JSONException jsonErr) {
                                jsonErr.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Last watched episodeID data parse error. Please try again.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "Last watched episodeID getting Network error. Please try again.");
                    }
                });
    }

    /**
     * start_type "Resume" honours the saved break time, while "Play" always starts from zero. The
     * request sends the episodeID parameter, which shadows the field.
     */
    private void getSerieData(int serieID, String episodeID, String start_type) {
        AndroidNetworking.post(API.GET_SERIE_DATA)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("serieid", String.valueOf(serieID))
                .addBodyParameter("episodeid", episodeID)
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    String path = response.getString("path");
                                    String break_time = response.getString("breaktime");

                                    movie_url = path;
                                    if (start_type.equals("Resume")) {
                                        if (break_time.isEmpty()) {
                                            btn_play.setText("Play");
                                            playVideo(path, "start", null);
                                        } else if (break_time.equals("fully")) {
                                            // A fully watched episode skips ahead: playNextVideo
                                            // loads the next one. For the last episode it reports
                                            // the end, which finishes at once because no start
                                            // time is set yet.
                                            btn_play.setText("Play");
                                            playNextVideo();
                                        } else {
                                            btn_play.setText("Resume");
                                            btn_play_from_start.setVisibility(View.VISIBLE);
                                            playVideo(path, "continue", break_time);
                                        }
                                    } else if (start_type.equals("Play")) {
                                        btn_play.setText("Play");
                                        playVideo(path, "start", null);
                                    }
                                } else {
                                    // Cleared before the error branches, so an exit after this
                                    // failure does not post a record.
                                    str_start_time = "";
                                    String error = response.getString("error");
                                    // Unlike in getMovieData, these payment branches also finish
                                    // this screen.
                                    if (error.equalsIgnoreCase("trial")) {
                                        Intent trial_app_intent = new Intent(MoviesDetailActivity.this, IPTVAccessPaymentActivity.class);
                                        trial_app_intent.putExtra("Type", "trial");
                                        startActivity(trial_app_intent);
                                        finish();
                                    } else if (error.equalsIgnoreCase("Client must pay first")) {
                                        Intent trial_app_intent = new Intent(MoviesDetailActivity.this, IPTVAccessPaymentActivity.class);
                                        trial_app_intent.putExtra("Type", "Client must pay first");
                                        startActivity(trial_app_intent);
                                        finish();
                                    } else {
                                        handleErrorMessage(error);
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Serie data parse error. Please try again.");
                                str_start_time = "";
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "Serie data getting network error. Please try again.");
                        str_start_time = "";
                    }
                });
    }

    /**
     * Every callback restores input first. Success sets the flag, switches the button to
     * Unfavorite and updates str_favorite_status.
     */
    private void addFavoriteMovie(int movieid) {
        AndroidNetworking.post(API.ADD_FAVORITE_MOVIE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("movieid", String.valueOf(movieid))
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        backToClickable();
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    is_added_favorite = true;
                                    btn_favorite.setText("Unfavorite");
                                    Drawable drawable_favorite = getResources().getDrawable(R.drawable.ic_unfavorite);
                                    btn_favorite.setCompoundDrawablesWithIntrinsicBounds(drawable_favorite, null, null, null);

                                    // Example: after a removal on this screen the status is
                                    // "Removed", and adding the item back returns it to empty,
                                    // meaning no net change.
                                    if (str_favorite_status.isEmpty()) {
                                        str_favorite_status = "Added";
                                    } else if (str_favorite_status.equals("Removed")) {
                                        str_favorite_status = "";
                                    }

                                } else {
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }
                            } catch (JSONException jsonErr) {
                                jsonErr.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Add favorite result data parse error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "favorite movie getting network error.");
                        backToClickable();
                    }
                });
    }

    /**
     * Mirror of addFavoriteMovie: success clears the flag and shows the Favorite look.
     */
    private void removeFavoriteMovie(int movieid) {
        AndroidNetworking.post(API.REMOVE_FAVORITE_MOVIE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("movieid", String.valueOf(movieid))
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        backToClickable();
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    is_added_favorite = false;
                                    btn_favorite.setText("Favorite");
                                    Drawable drawable_unfavorite = getResources().getDrawable(R.drawable.ic_favorite);
                                    btn_favorite.setCompoundDrawablesWithIntrinsicBounds(drawable_unfavorite, null, null, null);

                                    // An empty status becomes "Removed", and "Added" returns to
                                    // empty because the add made on this screen is undone.
                                    if (str_favorite_status.isEmpty()) {
                                        str_favorite_status = "Removed";
                                    } else if (str_favorite_status.equals("Added")) {
                                        str_favorite_status = "";
                                    }

                                } else {
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }
                            } catch (JSONException jsonErr) {
                                jsonErr.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Remove favorite movie result data parse error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "Remove favorite movie getting network error.");
                        backToClickable();
                    }
                });

    }

    /**
     * Same flow as addFavoriteMovie against the series endpoint, except that only a "failed"
     * result shows an error. Any other non-success result only restores input.
     */
    private void addFavoriteSerie(int serieID) {
        AndroidNetworking.post(API.ADD_FAVORITE_SERIE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("serieid", String.valueOf(serieID))
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        backToClickable();
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    is_added_favorite = true;
                                    btn_favorite.setText("Unfavorite");
                                    Drawable drawable_favorite = getResources().getDrawable(R.drawable.ic_unfavorite);
                                    btn_favorite.setCompoundDrawablesWithIntrinsicBounds(drawable_favorite, null, null, null);

                                    if (str_favorite_status.isEmpty()) {
                                        str_favorite_status = "Added";
                                    } else if (str_favorite_status.equals("Removed")) {
                                        str_favorite_status = "";
                                    }

                                } else if (result.equalsIgnoreCase("failed")) {
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }

                            } catch (JSONException err) {
                                err.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Add favorite serie result data parse error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "add favorite serie getting network error.");
                        backToClickable();
                    }
                });

    }

    /**
     * Mirror of addFavoriteSerie for removal, with the same handling of "failed" and other
     * results.
     */
    private void removeFavoriteSerie(int serieID) {
        AndroidNetworking.post(API.REMOVE_FAVORITE_SERIE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("serieid", String.valueOf(serieID))
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        backToClickable();
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    is_added_favorite = false;
                                    btn_favorite.setText("Favorite");
                                    Drawable drawable_unfavorite = getResources().getDrawable(R.drawable.ic_favorite);
                                    btn_favorite.setCompoundDrawablesWithIntrinsicBounds(drawable_unfavorite, null, null, null);

                                    if (str_favorite_status.isEmpty()) {
                                        str_favorite_status = "Removed";
                                    } else if (str_favorite_status.equals("Added")) {
                                        str_favorite_status = "";
                                    }

                                } else if (result.equalsIgnoreCase("failed")) {
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }

                            } catch (JSONException jsonErr) {
                                jsonErr.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Remove favorite serie result data parse error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "remove favorite serie getting network error");
                        backToClickable();
                    }
                });


    }

    /**
     * Posts the watch record: show name, break time (a position or "fully"), total length, UTC
     * start time and genre ids.
     */
    private void recordMovie(int movieID, String str_show_name, String break_time, String length, String str_start_time) {
        AndroidNetworking.post(API.MOVIE_RECORD)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("movieid", String.valueOf(movieID))
                .addBodyParameter("showname", str_show_name)
                .addBodyParameter("breaktime", break_time)
                .addBodyParameter("length", length)
                .addBodyParameter("start", str_start_time)
                .addBodyParameter("genre_ids", genre_ids.toString())
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                // "ReloadMovie" lets the receiver refresh the item with its new
                                // position and favorite state.
                                if (result.equalsIgnoreCase("success")) {
                                    Intent intent = new Intent("ReloadMovie");
                                    intent.putExtra("Type", type);
                                    intent.putExtra("Movie", gson.toJson(movie));
                                    intent.putExtra("Favorite", str_favorite_status);
                                    localBroadcastManager.sendBroadcast(intent);

                                } else {
                                    String error = response.getString("error");
                                    if (error.equalsIgnoreCase("Your snapp code is invalid")) {
                                        Intent pincode_intent = new Intent(MoviesDetailActivity.this, PinCodeVerifyActivity.class);
                                        pincode_intent.putExtra("KeepState", true);
                                        startActivity(pincode_intent);
                                    } else {
                                        Utils.handleError(MoviesDetailActivity.this, error);
                                    }
                                }
                            } catch (JSONException err) {
                                err.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "MovieRecord result parse error.");
                            }
                            // Any non-null response ends the screen, whether it parsed or not;
                            // only a null response leaves it open.
                            finish();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "MovieRecord getting network error.");
                        // A network failure also ends the screen, after the error is shown.
                        finish();
                    }
                });

    }

    /**
     * playState "autoplay" marks a record made while playback moves on, so success keeps the
     * screen open unless isEndEpisode says the series ended. Other states broadcast "ReloadMovie"
     * and finish.
     */
    private void recordSerie(int serieID, String episodeID, String name, String breaktime, String start, String playState, boolean isEndEpisode) {
        AndroidNetworking.post(API.SERIE_RECORD)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("serieid", String.valueOf(serieID))
                .addBodyParameter("episodeid", episodeID)
                .addBodyParameter("showname", name)
                .addBodyParameter("breaktime", breaktime)
                .addBodyParameter("start", start)
                .addBodyParameter("genre_ids", genre_ids.toString())
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    if (!playState.equals("autoplay")) {
                                        Intent intent = new Intent("ReloadMovie");
                                        intent.putExtra("Type", type);
                                        intent.putExtra("Movie", gson.toJson(movie));
                                        intent.putExtra("Favorite", str_favorite_status);
                                        localBroadcastManager.sendBroadcast(intent);

                                        finish();
                                    } else {
                                        if (isEndEpisode) {
                                            finish();
                                        }
                                    }
                                } else {
                                    // Server errors, parse errors and network errors all finish
                                    // the screen, even during autoplay.
                                    String error = response.getString("error");
                                    if (error.equalsIgnoreCase("Your snapp code is invalid")) {
                                        Intent pincode_intent = new Intent(MoviesDetailActivity.this, PinCodeVerifyActivity.class);
                                        pincode_intent.putExtra("KeepState", true);
                                        startActivity(pincode_intent);
                                    } else {
                                        Utils.handleError(MoviesDetailActivity.this, error);
                                    }

                                    finish();
                                }

                            } catch (JSONException err) {
                                err.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "Serie Record result data parse error.");
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "Serie Record getting network error.");
                        finish();
                    }
                });

    }

    /**
     * The main exit path. With a start time, it posts a movie or series record whose callbacks
     * finish the screen; without one, it broadcasts "FavoriteState" and finishes at once.
     */
    private void recordMediaToServer(String playState, boolean isEndEpisode) {
        if (!str_start_time.isEmpty()) {
            long current = player.getCurrentPosition();
            long duration = player.getDuration();
            // The last two minutes count as watched. For a 5,400,000 ms duration the threshold is
            // 5,280,000, so a position of 5,300,000 is sent as "fully" and 4,000,000 is sent as a
            // time string.
            long fully_time = player.getDuration() - 2 * 60 * 1000; //120s

            // Both the length and the break time are formatted from milliseconds by
            // Utils.getTimeWith.
            String length = Utils.getTimeWith(duration);
            String str_break_time = "";
            if (current >= fully_time) {
                str_break_time = "fully";
            } else {
                str_break_time = Utils.getTimeWith(current);
            }

            if (type.equals(Menu.Movies.toString())) {
                recordMovie(movieid, title, str_break_time, length, str_start_time);
            } else if (type.equals(Menu.Series.toString())) {
                recordSerie(movieid, episodeID, title, str_break_time, str_start_time, playState, isEndEpisode);
            }

        } else {
            Intent intent = new Intent("FavoriteState");
            intent.putExtra("Type", type);
            intent.putExtra("Movie", gson.toJson(movie));
            intent.putExtra("Favorite", str_favorite_status);
            localBroadcastManager.sendBroadcast(intent);
            finish();
        }
    }

    /**
     * Builds the lookup URL under API.SUBTITLE_HOST with three-letter language ids, using "eng"
     * for any language not matched below.
     */
    private String getSubtitleRequestUrl(String language) {
        String language_param = "eng";
        if (!language.equals(Language.English.toString())) {
            if (language.equals(Language.Spanish.toString())) {
                language_param = "spa";
            } else if (language.equals(Language.Italian.toString())) {
                language_param = "ita";
            }
        }

        String str_url = "";
        if (type.equals(Menu.Movies.toString())) {
            try {
                // URLEncoder form-encodes the title, so spaces become "+" and a title "Some Title"
                // yields query-Some+Title.
                str_url = API.SUBTITLE_HOST + "query-" + URLEncoder.encode(title, "utf-8") + "/sublanguageid-" + language_param;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (type.equals(Menu.Series.toString())) {
            // Parses episodeID: "S03 E01" splits into "S03" and "E01", then after the letters into
            // season "03" and episode "01". A name not in that form throws here.
            String str_season = episodeID.split(" ")[0].split("S")[1];
            String str_episode_number = episodeID.split(" ")[1].split("E")[1];
            try {
                str_url = API.SUBTITLE_HOST + "episode-" + str_episode_number + "/query-" + URLEncoder.encode(title, "utf-8") + "/season-" + str_season + "/sublanguageid-" + language_param;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Stays empty for a type that is neither movie nor series, or when encoding fails.
        return str_url;
    }

    /**
     * Posts to the lookup URL with a User-Agent header and expects a JSON array; only the first
     * result is used.
     */
    private void getSubtitleDownloadLink(String strURL) {
        AndroidNetworking.post(strURL)
                .addHeaders("User-Agent", "YOUR_USER_AGENT")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (response != null) {
                            try {
                                JSONObject object = response.getJSONObject(0);
                                // Read only to require the key. A first result without it, or an
                                // empty array, leads to the "No subtitle found" message.
                                object.getString("MovieName");
                                String str_download_url = object.getString("SubDownloadLink");

                                // AsyncTask.execute must be called on the main thread, which
                                // runOnUiThread ensures.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new DownloadGZipFile().execute(str_download_url);
                                    }
                                });

                            } catch (JSONException err) {
                                err.printStackTrace();
                                Utils.handleError(MoviesDetailActivity.this, "No subtitle found for " + selected_language + ".");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(MoviesDetailActivity.this, "SubtitleDownloadLink getting network error");
                    }
                });
    }

    /**
     * FLAG_NOT_TOUCHABLE stops touch events from reaching the window. Key input still arrives,
     * which is why the favorite button is also disabled.
     */
    private void setUnClickableMode() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Undoes both blocks set for a favorite request; onDestroy also clears the flag.
     */
    private void backToClickable() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        btn_favorite.setEnabled(true);
    }

    /**
     * The invalid-code error sends the user to PIN verification with KeepState and closes this
     * screen. Any other text is shown through Utils.handleError.
     */
    private void handleErrorMessage(String error) {
        if (error.equalsIgnoreCase("Your snapp code is invalid")) {
            Intent pincode_intent = new Intent(this, PinCodeVerifyActivity.class);
            pincode_intent.putExtra("KeepState", true);
            startActivity(pincode_intent);
            finish();
        } else {
            Utils.handleError(this, error);
        }
    }

    /**
     * Downloads the gzip archive off the main thread into sub_download_path. On success it
     * extracts the archive through GZipFile, which then merges the subtitle.
     */
    private class DownloadGZipFile extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // On API 24 and above, StrictMode.disableDeathOnFileUriExposure is looked up and
            // invoked by reflection. Any failure is only printed, and the download goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File file = new File(sub_download_path);
            // deleteOnExit only marks the old archive for removal when the VM exits. The
            // FileOutputStream below truncates and overwrites it anyway.
            if (file.exists()) {
                file.deleteOnExit();
            }

            int count;
            try {
                // Only the first URL passed to execute is fetched.
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                // The stream is read from the connection opened above; closing it, also on an
                // error, releases the connection and the file.
                try (InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                     OutputStream out = new FileOutputStream(sub_download_path)) {
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    byte data[] = new byte[1024];
                    while ((count = in.read(data)) != -1) {
                        out.write(data, 0, count);

                    }
                    out.flush();
                }
                // These two strings are the whole contract with onPostExecute. Any exception,
                // including a malformed URL, gives "false".
                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute already runs on the main thread, so the extraction and the player
            // prepare also run there.
            if (result.equals("success")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GZipFile gzipFile = new GZipFile(sub_download_path, sub_extract_path);
                        gzipFile.gunzipIt();
                    }
                });
            } else {
                // A failed download is only logged, and the player keeps its current source.
                Log.e("Sub title download--->", "failed");
            }
        }
    }

    /**
     * An inner, non-static class, so gunzipIt can call playVideowithSubTitle with the activity's
     * selected_language.
     */
    public class GZipFile {
        /**
         * The gzip input path and the extracted output path, fixed at construction.
         */
        private String INPUT_GZIP_FILE;
        private String OUTPUT_FILE;

        public GZipFile(String INPUT_GZIP_FILE, String OUTPUT_FILE) {
            this.INPUT_GZIP_FILE = INPUT_GZIP_FILE;
            this.OUTPUT_FILE = OUTPUT_FILE;
        }

        /**
         * Decompresses the archive into OUTPUT_FILE and only then merges the subtitle. An
         * IOException is logged and leaves playback unchanged.
         */
        public void gunzipIt() {
            File file = new File(OUTPUT_FILE);
            if (file.exists()) {
                // As with the download, the output stream below truncates any existing file.
                file.deleteOnExit();
            }

            byte[] buffer = new byte[1024];

            try {

                try (FileInputStream in = new FileInputStream(INPUT_GZIP_FILE);
                     GZIPInputStream gzis = new GZIPInputStream(in);
                     FileOutputStream out = new FileOutputStream(OUTPUT_FILE)) {

                    int len;
                    // GZIPInputStream returns -1 at the end of the data, which ends the loop.
                    while ((len = gzis.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
                // Runs after the try-with-resources block has closed the output, so the player
                // reads a complete file.
                playVideowithSubTitle(selected_language);

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Extract--->", "failed" + e.getLocalizedMessage());
            }
        }
    }
}
