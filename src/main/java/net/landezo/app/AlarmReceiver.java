package net.landezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Receives the alarm, the daily reschedule and, while an alarm is set, the boot broadcast.
 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if ("net.landezo.app.PlayerService.ACTION_ALARM".equals(action)) {
      // PlayerService.onAlarm calls startForeground at once.
      final Intent service = new Intent(context, PlayerService.class);
      service.setAction(action);
      service.putExtras(intent);
      ContextCompat.startForegroundService(context, service);
    } else if ("net.landezo.app.PlayerService.ACTION_ALARM_SCHEDULE".equals(action)) {
      PlayerService.scheduleAlarms(context, intent.getExtras());
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      PlayerService.onBoot(context);
    }
  }
}
