// Stand-in for ExoPlayer 2.8 (stubs/exoplayer, see README): only the members the SDK calls.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
