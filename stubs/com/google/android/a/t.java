package com.google.android.a;

/** Stand-in for the media player library, which no registry here serves: playback parameters. */
public class t {
}
