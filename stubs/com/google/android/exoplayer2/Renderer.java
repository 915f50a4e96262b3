package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): a
 * renderer, which takes the player's messages.
 */
public interface Renderer {
  void handleMessage(int messageType, Object payload);
}
