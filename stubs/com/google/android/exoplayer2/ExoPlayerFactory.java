package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): builds
 * the player.
 */
public class ExoPlayerFactory {
  public static ExoPlayer newInstance(Renderer[] renderers, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
    return new ExoPlayer();
  }
}
