package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): a
 * message to a renderer; send() sends it.
 */
public class PlayerMessage {
  private final Renderer target;
  private int type;
  private Object payload;

  PlayerMessage(Renderer target) {
    this.target = target;
  }

  public PlayerMessage setType(int messageType) {
    type = messageType;
    return this;
  }

  public PlayerMessage setPayload(Object messagePayload) {
    payload = messagePayload;
    return this;
  }

  public PlayerMessage send() {
    target.handleMessage(type, payload);
    return this;
  }
}
