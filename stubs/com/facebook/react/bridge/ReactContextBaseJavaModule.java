package com.facebook.react.bridge;

/** Stand-in for React Native: a native module bound to the application's context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  @Override
  public void initialize() {
  }

  @Override
  public void onCatalystInstanceDestroy() {
  }
}
