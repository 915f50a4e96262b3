package com.google.android.a;

/**
 * Stand-in for the media player library, which no registry here serves: a message to a renderer;
 * i() sends it.
 */
public class v {
  private final w target;
  private int type;
  private Object payload;

  v(w target) {
    this.target = target;
  }

  public v a(int messageType) {
    type = messageType;
    return this;
  }

  public v a(Object messagePayload) {
    payload = messagePayload;
    return this;
  }

  public v i() {
    target.a(type, payload);
    return this;
  }
}
