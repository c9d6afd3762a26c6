// Stand-in for ExoPlayer 2.8 (stubs/exoplayer, see README): only the members the SDK calls.
package com.google.android.exoplayer2;

/** The video track's size, as read from the file. */
public final class Format {
    public final int width;
    public final int height;

    Format(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
