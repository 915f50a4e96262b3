package com.google.android.a.g;

/** Stand-in for the media player library, which no registry here serves: the track groups. */
public class o {
}
