package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's SingleSampleMediaSource (one sample, here a subtitle file): keeps
 * the URI, format and duration it was built from.
 */
public final class SingleSampleMediaSource implements MediaSource {

    private final Uri uri;
    private final Format format;
    private final long durationUs;

    private SingleSampleMediaSource(Uri uri, Format format, long durationUs) {
        this.uri = uri;
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    public List<Uri> getUris() {
        return Collections.singletonList(uri);
    }

    public static final class Factory {

        /**
         * The data source factory is ignored here; ExoPlayer reads the sample through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(uri, format, durationUs);
        }
    }
}
