package com.facebook.react;

import android.app.Activity;

/** Stand-in for React Native's activity base, under the name the first commit gives it. */
public class g_2 extends Activity {
}
