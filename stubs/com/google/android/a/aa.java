package com.google.android.a;

/**
 * Stand-in for the media player library, which no registry here serves: the timeline, one window
 * once something is loaded.
 */
public class aa {
  public static class b_2 {
    /** Whether the window's content can be seeked. */
    public boolean d;
  }

  private final b_2 window;

  aa(b_2 window) {
    this.window = window;
  }

  public boolean a() {
    return window == null;
  }

  public b_2 a(int windowIndex, b_2 out) {
    out.d = window.d;
    return out;
  }
}
