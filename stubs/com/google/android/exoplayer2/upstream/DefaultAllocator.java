package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * buffer allocator.
 */
public class DefaultAllocator {
  public DefaultAllocator(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
  }
}
