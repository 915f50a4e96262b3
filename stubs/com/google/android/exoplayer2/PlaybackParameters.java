package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): playback
 * parameters.
 */
public class PlaybackParameters {
}
