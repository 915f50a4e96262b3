package net.landezo.app;

import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric calls the app as Android would, and Host plays React Native's part. It
 * opens MainActivity, plays a station of the station server as JavaScript would, and prints the
 * "player" events and the notification's text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    final Host host = new Host();
    host.server.setTitle(1, "Morning Show");
    Robolectric.buildActivity(MainActivity.class).setup();
    host.control.getState();
    final WritableMap station = host.station(1, "/live/1?id=1");
    station.putString("trackInfoUrl", host.server.url("/info/1"));
    host.control.playStop(station);
    host.until(() -> !host.events("title").isEmpty(), 5000);
    host.until(() -> false, 1000);
    for (String event : host.events("")) {
      System.out.println(event);
    }
    System.out.println("notification: " + host.notification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " / " + host.notificationText());
    host.close();
  }
}
