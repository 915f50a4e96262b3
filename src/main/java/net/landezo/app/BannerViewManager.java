package net.landezo.app;

import android.content.Context;
import android.view.View;

import com.facebook.react.uimanager.ViewManager;

/**
 * Stand-in for the ad SDK's banner, which is not rebuilt here: a plain placeholder view.
 */
public class BannerViewManager extends ViewManager<View> {
  @Override
  public String getName() {
    return "Banner";
  }

  @Override
  protected View createViewInstance(Context context) {
    return new View(context);
  }
}
