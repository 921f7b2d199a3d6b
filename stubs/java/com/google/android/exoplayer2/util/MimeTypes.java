package com.google.android.exoplayer2.util;

/**
 * Stand-in for ExoPlayer 2's MimeTypes: the subtitle MIME type the app uses.
 */
public final class MimeTypes {

    public static final String APPLICATION_SUBRIP = "application/x-subrip";

    private MimeTypes() {
    }
}
