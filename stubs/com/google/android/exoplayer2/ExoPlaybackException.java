package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): a
 * player error of a type.
 */
public class ExoPlaybackException extends Exception {
  public static final int TYPE_SOURCE = 0;
  public static final int TYPE_UNEXPECTED = 2;

  public final int type;

  public ExoPlaybackException(int type, Throwable cause) {
    super(cause);
    this.type = type;
  }

  public RuntimeException getUnexpectedException() {
    return (RuntimeException) getCause();
  }
}
