package com.google.android.a.e;

/** Stand-in for the media player library, which no registry here serves: the codec selector. */
public class c_2 {
  public static final c_2 a = new c_2();
}
