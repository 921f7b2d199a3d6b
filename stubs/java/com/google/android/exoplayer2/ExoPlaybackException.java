package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's ExoPlaybackException: what the stand-in player hands to
 * Player.EventListener.onPlayerError when a source does not answer.
 */
public class ExoPlaybackException extends Exception {

    /**
     * This stub has a public constructor; ExoPlayer builds these through static factories that
     * also set a type.
     */
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
