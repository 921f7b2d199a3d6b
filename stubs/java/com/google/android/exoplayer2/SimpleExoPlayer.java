package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2's SimpleExoPlayer. Nothing is decoded or rendered. prepare() checks on
 * a background thread whether every URI of the source answers (an http(s) GET with a 2xx status,
 * an existing file, or a content/resource URI that opens), then on the main looper reports
 * STATE_BUFFERING and STATE_READY to the listeners, or onPlayerError when a URI does not answer.
 * The position runs with the clock while playWhenReady is set and the state is STATE_READY. The
 * duration is what the stream's server says in its X-Content-Duration header (seconds), as a
 * renderer would read it from the media; when the stream reaches it, the player reports
 * STATE_ENDED. A stream without that header (a live one) has no known duration (C.TIME_UNSET) and
 * never ends.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long lastUpdateMs = SystemClock.elapsedRealtime();
    private long durationMs = C.TIME_UNSET;
    /** Counts prepare and release calls, so the result of an older check is dropped. */
    private int generation;
    private boolean released;

    private SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The track selector is ignored here; ExoPlayer uses it to choose the tracks it renders.
         */
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        if (released)
            return;
        final int token = ++generation;
        final List<Uri> uris = mediaSource.getUris();
        updatePosition();
        playbackState = STATE_BUFFERING;
        positionMs = 0;
        durationMs = C.TIME_UNSET;
        mainHandler.removeCallbacks(endOfStream);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (token == generation)
                    notifyState();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                final long[] duration = {C.TIME_UNSET};
                final Uri failed = firstNotAnswering(uris, duration);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (token != generation)
                            return;
                        updatePosition();
                        if (failed == null) {
                            playbackState = STATE_READY;
                            durationMs = duration[0];
                            notifyState();
                            scheduleEnd();
                        } else {
                            // Only onPlayerError is reported here; ExoPlayer also tells listeners
                            // of the change to STATE_IDLE.
                            playbackState = STATE_IDLE;
                            ExoPlaybackException error = new ExoPlaybackException("Source does not answer: " + failed, null);
                            for (Player.EventListener listener : listeners) {
                                listener.onPlayerError(error);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private Uri firstNotAnswering(List<Uri> uris, long[] duration) {
        for (Uri uri : uris) {
            if (!answers(uri, duration))
                return uri;
        }
        return null;
    }

    /** Whether the URI answers; an http(s) stream that names its length sets duration[0] (ms). */
    private boolean answers(Uri uri, long[] duration) {
        String scheme = uri.getScheme();
        try {
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                try {
                    int status = connection.getResponseCode();
                    String seconds = connection.getHeaderField("X-Content-Duration");
                    if (seconds != null)
                        duration[0] = (long) (Double.parseDouble(seconds) * 1000);
                    return status >= 200 && status < 300;
                } finally {
                    connection.disconnect();
                }
            }
            if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                return uri.getPath() != null && new File(uri.getPath()).exists();
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return false;
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Adds the time played since the last update to the position, up to the duration. */
    private void updatePosition() {
        long now = SystemClock.elapsedRealtime();
        if (playWhenReady && playbackState == STATE_READY)
            positionMs += now - lastUpdateMs;
        if (durationMs != C.TIME_UNSET && positionMs > durationMs)
            positionMs = durationMs;
        lastUpdateMs = now;
    }

    /** Reports STATE_ENDED once the position has reached the duration. */
    private final Runnable endOfStream = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            if (playbackState == STATE_READY && positionMs >= durationMs) {
                playbackState = STATE_ENDED;
                notifyState();
            } else {
                scheduleEnd();
            }
        }
    };

    /** While the stream plays and its duration is known, waits for the time left to play. */
    private void scheduleEnd() {
        mainHandler.removeCallbacks(endOfStream);
        if (playWhenReady && playbackState == STATE_READY && durationMs != C.TIME_UNSET)
            mainHandler.postDelayed(endOfStream, durationMs - getCurrentPosition());
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        updatePosition();
        // Listeners are not told here, whereas ExoPlayer calls onPlayerStateChanged when
        // playWhenReady changes.
        this.playWhenReady = playWhenReady;
        scheduleEnd();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        updatePosition();
        this.positionMs = Math.max(0, positionMs);
        scheduleEnd();
    }

    @Override
    public long getCurrentPosition() {
        updatePosition();
        return positionMs;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    /** No surface is drawn on, so there is nothing to detach. */
    public void clearVideoSurface() {
    }

    @Override
    public void release() {
        updatePosition();
        released = true;
        generation++;
        playbackState = STATE_IDLE;
        mainHandler.removeCallbacks(endOfStream);
    }
}
