package com.google.android.exoplayer2.trackselection;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's DefaultTrackSelector: handed to the player builder; there are no
 * tracks to select.
 */
public final class DefaultTrackSelector {

    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
