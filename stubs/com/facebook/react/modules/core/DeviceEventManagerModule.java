package com.facebook.react.modules.core;

/** Stand-in for React Native: the JavaScript module that receives device events. */
public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
