package com.google.android.a;

/** Stand-in for the media player library, which no registry here serves: builds the player. */
public class g_2 {
  public static f_2 a(w[] renderers, com.google.android.a.i.b_2 trackSelector, c_2 loadControl) {
    return new f_2();
  }
}
