package com.facebook.react.uimanager;

import android.content.Context;
import android.view.View;

/** Stand-in for React Native: makes the native views that JavaScript places by name. */
public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(Context context);
}
