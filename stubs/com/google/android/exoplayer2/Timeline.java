package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * timeline, one window once something is loaded.
 */
public class Timeline {
  public static class Window {
    /** Whether the window's content can be seeked. */
    public boolean isSeekable;
  }

  private final Window window;

  Timeline(Window window) {
    this.window = window;
  }

  public boolean isEmpty() {
    return window == null;
  }

  public Window getWindow(int windowIndex, Window out) {
    out.isSeekable = window.isSeekable;
    return out;
  }
}
