package com.google.android.exoplayer2.mediacodec;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * codec selector.
 */
public class MediaCodecSelector {
  public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
