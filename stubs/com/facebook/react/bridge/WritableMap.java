package com.facebook.react.bridge;

/** Stand-in for React Native: a map that goes to JavaScript. */
public class WritableMap extends ReadableMap {
  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putArray(String key, WritableArray value) {
    values.put(key, value);
  }

  public void putMap(String key, WritableMap value) {
    values.put(key, value);
  }
}
