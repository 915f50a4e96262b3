package com.google.android.a.k;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the media player library, which no registry here serves: builds the user agent from
 * the app's name.
 */
public class u {
  public static String a(Context context, String name) {
    return name + " (Android " + Build.VERSION.RELEASE + ")";
  }
}
