/*
 * Passes the station extras of the launch intent, and of any later intent delivered to the running
 * activity, on to local listeners as an ACTION_VIEW broadcast.
 */
package net.landezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The notification opens this activity with the station's extras, which go on to PlayerControl
 * as ACTION_VIEW.
 */
public class MainActivity extends BaseReactModule {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sendView(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    sendView(intent);
  }

  private void sendView(Intent intent) {
    // An intent without the station id key, such as a plain launcher start, sends nothing.
    if (intent == null || !intent.hasExtra("net.landezo.app.PlayerService.KEY_STATION_ID")) {
      return;
    }
    final Intent view = new Intent("net.landezo.app.MainActivity.ACTION_VIEW");
    // All extras are copied, not only the id, so listeners get every station field the
    // notification put in.
    view.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(view);
  }
}
