package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Stand-in for React Native's application context. There is no JavaScript engine here: a
 * JavaScript module is an object that writes each call to the log under LOG_TAG, as "method
 * [arguments]", which is what JavaScript would receive.
 */
public class ReactApplicationContext extends ContextWrapper {
  public static final String LOG_TAG = "ReactNativeJS";

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
      (proxy, method, args) -> {
        Log.i(LOG_TAG, method.getName() + " " + Arrays.toString(args));
        return null;
      }));
  }
}
