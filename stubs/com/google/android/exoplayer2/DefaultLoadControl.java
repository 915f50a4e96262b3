package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the load
 * control, with its builder. Nothing here reads its values.
 */
public class DefaultLoadControl {
  public static class Builder {
    public Builder setAllocator(DefaultAllocator allocator) {
      return this;
    }

    public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int playbackMs, int rebufferMs) {
      return this;
    }

    public DefaultLoadControl createDefaultLoadControl() {
      return new DefaultLoadControl();
    }
  }
}
