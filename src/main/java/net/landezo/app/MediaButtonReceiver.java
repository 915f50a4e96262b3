package net.landezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Before Lollipop, media buttons arrive here. The intent goes on to PlayerService as it is.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    final Intent service = new Intent(intent);
    service.setClass(context, PlayerService.class);
    context.startService(service);
  }
}
