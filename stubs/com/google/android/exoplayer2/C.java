package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * constants that the app and the stand-in use.
 */
public final class C {
  /** A time or duration that is not known. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  /** A message to an audio renderer whose payload is the volume, a Float. */
  public static final int MSG_SET_VOLUME = 2;

  private C() {
  }
}
