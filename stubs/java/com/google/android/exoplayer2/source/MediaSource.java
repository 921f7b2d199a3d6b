package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2's MediaSource: a source is only the URIs it was built from, which the
 * stand-in player checks when prepared.
 */
public interface MediaSource {

    List<Uri> getUris();
}
