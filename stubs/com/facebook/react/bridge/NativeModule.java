package com.facebook.react.bridge;

/** Stand-in for React Native: a module that JavaScript can call. */
public interface NativeModule {
  String getName();

  void initialize();

  void onCatalystInstanceDestroy();
}
