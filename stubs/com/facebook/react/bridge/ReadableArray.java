package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for React Native: an array from JavaScript. */
public class ReadableArray {
  final List<Object> values = new ArrayList<>();

  public int size() {
    return values.size();
  }

  public boolean getBoolean(int index) {
    return (Boolean) values.get(index);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
