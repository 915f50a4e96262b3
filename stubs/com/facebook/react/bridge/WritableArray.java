package com.facebook.react.bridge;

/** Stand-in for React Native: an array that goes to JavaScript. */
public class WritableArray extends ReadableArray {
  public void pushBoolean(boolean value) {
    values.add(value);
  }
}
