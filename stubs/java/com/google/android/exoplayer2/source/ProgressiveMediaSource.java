package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's ProgressiveMediaSource (progressive media (a plain file or stream)): keeps the URI it was built from.
 */
public final class ProgressiveMediaSource implements MediaSource {

    private final Uri uri;

    private ProgressiveMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public List<Uri> getUris() {
        return Collections.singletonList(uri);
    }

    public static final class Factory {

        /**
         * The data source factory goes unused here, unlike in ExoPlayer, which loads the media
         * through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri);
        }
    }
}
