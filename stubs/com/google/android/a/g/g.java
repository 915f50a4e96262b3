package com.google.android.a.g;

import android.os.Handler;

import com.google.android.a.f_2;

/**
 * Stand-in for the media player library, which no registry here serves: a media source; the player
 * prepares and releases it.
 */
public interface g {
  /** A media period's id. */
  class a_2 {
  }

  void a(Handler handler, h listener);

  void prepare(f_2 player);

  void release();
}
