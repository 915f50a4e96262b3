package com.google.android.a;

/**
 * Stand-in for the media player library, which no registry here serves: the load control, with its
 * builder a_2. Nothing here reads its values.
 */
public class c_2 {
  public static class a_2 {
    public a_2 a(com.google.android.a.j.f allocator) {
      return this;
    }

    public a_2 a(int minBufferMs, int maxBufferMs, int playbackMs, int rebufferMs) {
      return this;
    }

    public c_2 a() {
      return new c_2();
    }
  }
}
