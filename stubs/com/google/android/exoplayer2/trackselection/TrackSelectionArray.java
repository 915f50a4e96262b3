package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * selected tracks.
 */
public class TrackSelectionArray {
}
