/*
 * Plays one video URL at a time through a single ExoPlayer instance, showing it in whichever
 * PlayerView the caller passes in. The constructor builds the player with adaptive track selection
 * and registers this manager as the player's event listener. initPlayerWith picks a media source
 * type from the URL, attaches or moves the player to the target view, and starts playback.
 * stopVideoPlayer pauses, clears the video surface and hides the view, and a playback error goes
 * through the same path. goToBackground and goToForeground save and restore the play-when-ready
 * flag, and releasePlayer ends the player's use.
 */
package org.tellarel.x.custom;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerManager  implements Player.EventListener {

    /**
     * Created once in the constructor and shared by every view this manager is attached to;
     * releasePlayer releases it but does not set it to null.
     */
    private SimpleExoPlayer player;

    /**
     * The view passed to the last initPlayerWith call, or null before the first one; it decides
     * whether the player is switched between views and which view stopVideoPlayer hides.
     */
    private PlayerView currentPlayerView;

    /**
     * One factory is shared by every source built in buildMediaSourceWithType, so all stream types
     * load data the same way.
     */
    private DataSource.Factory dataSourceFactory;

    /**
     * Holds the play-when-ready flag saved by goToBackground; it starts as false, so a
     * goToForeground call with no earlier goToBackground pauses the player.
     */
    private boolean isPlayerPlaying;

    public ExoPlayerManager(Context context) {
        // 1. Create a default TrackSelector
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        // The adaptive factory lets the selector change video tracks during playback, which
        // matters for the multi-rendition DASH, SmoothStreaming and HLS sources.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);

        // 2. Create the player
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();

        //3. Listener
        player.addListener(this);

        // 4. Create a default DataSourceFactory
        dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "Live_ExoPlayer"));
    }

    public void initPlayerWith(String videoURL, PlayerView  playerView) {
        Uri videoUri = Uri.parse(videoURL);
        // inferContentType classifies the URL by its extension; for example, a URL ending in
        // ".m3u8" gives C.TYPE_HLS and an ".mpd" URL gives C.TYPE_DASH.
        MediaSource mediaSource = buildMediaSourceWithType(videoUri, Util.inferContentType(videoURL));

        // On the first call there is no earlier view, so the player is simply attached to this
        // one.
        if(currentPlayerView == null)
            playerView.setPlayer(player);
        else {
            // When the hash codes differ, switchTargetView detaches the player from the old view
            // and attaches it to the new one, so only one view renders at a time.
            if(currentPlayerView.hashCode() != playerView.hashCode())
                PlayerView.switchTargetView(player, currentPlayerView, playerView);
            else {
                // stopVideoPlayer may have cleared the surface; attaching the player again
                // restores it.
                playerView.setPlayer(null);
                playerView.setPlayer(player);
            }
        }
        // Recorded only after attaching, so the next call compares against the view that now holds
        // the player.
        currentPlayerView = playerView;
        // stopVideoPlayer hides the view, so it is shown again for the new playback.
        playerView.setVisibility(View.VISIBLE);

        // Preparing with the new source replaces any earlier one, and play-when-ready starts
        // playback once enough is buffered.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);

    }

    /**
     * Every type not listed, including C.TYPE_OTHER, falls through to a progressive source, which
     * is how a plain file URL such as an MP4 is played.
     */
    private MediaSource buildMediaSourceWithType(Uri uri, int type) {
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
            default:
                return  new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
    }

    /**
     * Pauses rather than stops, so the prepared source stays loaded; because the surface is
     * cleared, initPlayerWith reattaches the player even to the same view.
     */
    public void stopVideoPlayer () {
        if(player==null)
            return;
        player.setPlayWhenReady(false);
        player.clearVideoSurface();

        // The view is null only before the first initPlayerWith call.
        if(currentPlayerView != null) {
            currentPlayerView.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is removed before release so that no further events, including errors, reach
     * this manager.
     */
    public void releasePlayer () {
        if(player!=null) {
            player.removeListener(this);
            player.release();
        }
    }

    /**
     * Saves whether playback was requested before pausing, so goToForeground resumes playback only
     * if it was playing when it went to the background.
     */
    public void goToBackground() {
        if(player != null) {
            isPlayerPlaying = player.getPlayWhenReady();
            player.setPlayWhenReady(false);
        }
    }

    public void goToForeground() {
        if(player != null) {
            player.setPlayWhenReady(isPlayerPlaying);
        }
    }

    /**
     * Every playback error pauses the player, clears the surface and hides the view; the error
     * itself is not passed on.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        stopVideoPlayer();
    }
}
