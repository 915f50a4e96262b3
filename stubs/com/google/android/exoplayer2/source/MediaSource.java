package com.google.android.exoplayer2.source;

import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): a media
 * source; the player prepares and releases it.
 */
public interface MediaSource {
  /** A media period's id. */
  class MediaPeriodId {
  }

  void addEventListener(Handler handler, MediaSourceEventListener listener);

  void prepare(ExoPlayer player);

  void release();
}
