package com.facebook.react.bridge;

/** Stand-in for React Native: makes the maps and arrays that go to JavaScript. */
public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }
}
