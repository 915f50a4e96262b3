package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): a
 * player error of a type: 0 a source error, 2 an unexpected one.
 */
public class ExoPlaybackException extends Exception {
  public final int type;

  public ExoPlaybackException(int type, Throwable cause) {
    super(cause);
    this.type = type;
  }

  public RuntimeException getUnexpectedException() {
    return (RuntimeException) getCause();
  }
}
