package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * track groups.
 */
public class TrackGroupArray {
}
