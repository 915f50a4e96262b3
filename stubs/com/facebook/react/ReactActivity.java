package com.facebook.react;

import android.app.Activity;

/** Stand-in for React Native's activity base. */
public abstract class ReactActivity extends Activity {
}
