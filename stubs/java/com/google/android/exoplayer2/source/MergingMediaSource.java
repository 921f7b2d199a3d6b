package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's MergingMediaSource: plays its sources together, so it answers only
 * when every one of their URIs answers.
 */
public final class MergingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public List<Uri> getUris() {
        List<Uri> uris = new ArrayList<>();
        for (MediaSource source : mediaSources) {
            uris.addAll(source.getUris());
        }
        return uris;
    }
}
