package net.landezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import net.landezo.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays the hosts' parts: React Native's, which creates PlayerPackage's modules and receives their
 * "player" events, and Android's, which hands PlayerService the intents that the app starts.
 */
public class Host {
  public final Application app = RuntimeEnvironment.getApplication();
  public final StationServer server = new StationServer();
  public final List<NativeModule> modules = new PlayerPackage().createNativeModules(new ReactApplicationContext(app));
  public final PlayerControl control = (PlayerControl) modules.get(0);
  public final ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
  private int startId;

  public Host() throws IOException {
    for (NativeModule module : modules) {
      module.initialize();
    }
  }

  /** Runs the main looper and hands on started service intents until done, for at most ms of real time. */
  public boolean until(BooleanSupplier done, long ms) throws InterruptedException {
    for (long waited = 0; ; waited += 10) {
      idle(Duration.ZERO);
      if (done.getAsBoolean()) {
        return true;
      }
      if (waited >= ms) {
        return false;
      }
      Thread.sleep(10);
    }
  }

  /** Moves the clock on by the given time, handing on started service intents. */
  public void idle(Duration duration) {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      service.withIntent(intent).startCommand(0, ++startId);
    }
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  /** The "player" events whose name starts so, as JavaScript receives them. */
  public List<String> events(String name) {
    return ShadowLog.getLogsForTag(ReactApplicationContext.LOG_TAG).stream().map(item -> item.msg)
      .filter(msg -> msg.startsWith("emit [player, {event=" + name))
      .collect(Collectors.toList());
  }

  public boolean seen(String name, String text) {
    return events(name).stream().anyMatch(event -> event.contains(text));
  }

  public WritableMap station(int id, String path) {
    final WritableMap station = Arguments.createMap();
    station.putInt("id", id);
    station.putInt("status", 1);
    station.putString("name", "Station " + id);
    station.putInt("streamType", 1);
    station.putString("streamUrl", server.url(path));
    return station;
  }

  public Notification notification() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
  }

  public String notificationText() {
    return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  public void close() {
    for (NativeModule module : modules) {
      module.onCatalystInstanceDestroy();
    }
    service.destroy();
    server.stop();
  }
}
