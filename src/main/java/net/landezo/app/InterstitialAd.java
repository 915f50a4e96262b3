package net.landezo.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Stand-in for the ad SDK's interstitial module, which is not rebuilt here: it shows no ads.
 */
public class InterstitialAd extends ReactContextBaseJavaModule {
  public InterstitialAd(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "InterstitialAd";
  }
}
