package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporting SDK, which is not served here: its one called
 * member writes the message to the device log.
 */
public class Crashlytics {
  public static void log(int priority, String tag, String msg) {
    Log.println(priority, tag, msg);
  }
}
