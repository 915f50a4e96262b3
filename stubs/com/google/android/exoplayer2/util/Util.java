package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): builds
 * the user agent from the app's name.
 */
public class Util {
  public static String getUserAgent(Context context, String name) {
    return name + " (Android " + Build.VERSION.RELEASE + ")";
  }
}
