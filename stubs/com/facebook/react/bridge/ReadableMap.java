package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** Stand-in for React Native: a map from JavaScript. A missing key throws, as in React Native. */
public class ReadableMap {
  final Map<String, Object> values = new LinkedHashMap<>();

  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  public int getInt(String name) {
    return ((Number) get(name)).intValue();
  }

  public String getString(String name) {
    return (String) get(name);
  }

  private Object get(String name) {
    if (!values.containsKey(name)) {
      throw new NoSuchElementException("No such key: " + name);
    }
    return values.get(name);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
