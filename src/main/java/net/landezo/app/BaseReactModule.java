/*
 * An empty ReactActivity subclass, with the lint warning about an unregistered activity
 * suppressed.
 */
package net.landezo.app;

import android.annotation.SuppressLint;

import com.facebook.react.ReactActivity;

@SuppressLint("Registered")
public class BaseReactModule extends ReactActivity {
}
