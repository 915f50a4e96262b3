package com.google.android.a.j;

/** Stand-in for the media player library, which no registry here serves: the buffer allocator. */
public class f {
  public f(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
  }
}
