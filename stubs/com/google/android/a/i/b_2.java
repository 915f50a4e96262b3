package com.google.android.a.i;

/** Stand-in for the media player library, which no registry here serves: the track selector. */
public class b_2 {
}
