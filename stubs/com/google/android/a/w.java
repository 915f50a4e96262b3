package com.google.android.a;

/**
 * Stand-in for the media player library, which no registry here serves: a renderer, which takes
 * the player's messages.
 */
public interface w {
  void a(int messageType, Object payload);
}
