/*
 * Checks the rules beneath the player's jobs, mostly by bypassing PlayerControl. It fires the
 * alarm receiver with hand-built extras and boots with hand-written preferences. It drives
 * ExoPlayerImpl's error callbacks directly and sends Station objects straight to PlayerService.
 * Each test gets a fresh Host and closes it afterwards.
 */
package net.landezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.exoplayer2.ExoPlaybackException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.NoSuchElementException;

/** The rules that the jobs rest on: the alarm's window, error limits, polling and the station's fields. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Common prefix of the extras and preference keys used for the alarm; station fields add
   * "STATION." after it.
   */
  private static final String KEY = "net.landezo.app.PlayerService.KEY_";
  private static final String ACTION_ALARM = "net.landezo.app.PlayerService.ACTION_ALARM";
  private Host host;

  @Before
  public void setUp() throws Exception {
    host = new Host();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /**
   * Builds a Station object with id 7 for calls that skip PlayerControl's map checks.
   */
  private Station station(int streamType, String streamUrl) {
    final Station station = new Station();
    station.id = 7;
    station.name = "Station 7";
    station.streamType = streamType;
    station.streamUrl = streamUrl;
    return station;
  }

  /**
   * Fires the alarm broadcast for a set time minutesFromNow away and reports whether the station
   * started loading. Only today's day slot is set, to todaySelected.
   */
  private boolean alarmPlays(int minutesFromNow, boolean todaySelected) {
    final Calendar at = Calendar.getInstance();
    at.add(Calendar.MINUTE, minutesFromNow);
    final Bundle bundle = new Bundle();
    station(1, host.server.url("/live/7")).writeToBundle(bundle, KEY + "STATION.");
    bundle.putInt(KEY + "HOUR", at.get(Calendar.HOUR_OF_DAY));
    bundle.putInt(KEY + "MINUTE", at.get(Calendar.MINUTE));
    final boolean[] days = new boolean[7];
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so today's slot in the array is one less.
    days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] = todaySelected;
    bundle.putBooleanArray(KEY + "DAY_OF_WEEK", days);
    new AlarmReceiver().onReceive(host.app, new Intent(ACTION_ALARM).putExtras(bundle));
    // Hands the service intent started by the receiver to PlayerService before checking the
    // events.
    host.idle(Duration.ZERO);
    return host.seen("state", "state=loading");
  }

  @Test
  public void alarmPlaysOnlyInItsWindowOnASelectedDay() {
    // seen searches every event logged so far, so the one case that plays must come last, or later
    // cases would see its loading event. An alarm fired 20 minutes after or 2 minutes before its
    // set time stays silent, as does one on an unselected day.
    assertEquals(false, alarmPlays(-20, true));
    assertEquals(false, alarmPlays(2, true));
    assertEquals(false, alarmPlays(0, false));
    assertEquals(true, alarmPlays(0, true));
  }

  /**
   * Stores an alarm in preferences under the same keys, with its time a minute in the past, then
   * boots and reports whether an alarm was scheduled. Days is a comma-separated list of weekday
   * flags; null stores no days, because putString with null removes the key.
   */
  private boolean bootSchedules(String days) {
    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(host.app).edit();
    station(1, host.server.url("/live/7")).writeToPreferences(editor, KEY + "STATION.");
    editor.putBoolean(ACTION_ALARM, true).putInt(KEY + "HOUR", 6).putInt(KEY + "MINUTE", 30)
      .putString(KEY + "DAY_OF_WEEK", days).putLong(KEY + "TIME", System.currentTimeMillis() - 60_000).commit();
    new AlarmReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null;
  }

  @Test
  public void bootDropsAnExpiredOneShotAlarmAndKeepsARepeatingOne() {
    assertEquals(false, bootSchedules(null));
    // Dropping the expired one-shot alarm also disables AlarmReceiver, so boot broadcasts stop
    // reaching it.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(host.app, AlarmReceiver.class)));
    // The receiver is called directly, so its disabled state does not stop it; an alarm set for
    // every day survives the past time and is scheduled again.
    assertEquals(true, bootSchedules("true,true,true,true,true,true,true"));
  }

  @Test
  public void playerRetriesLoadErrorsAndRebuildsOnceOnAnUnexpectedError() {
    final List<String> heard = new ArrayList<>();
    // Drives ExoPlayerImpl without the service, recording state names and retry counts in order.
    final ExoPlayerImpl player = new ExoPlayerImpl(host.app);
    player.setListener(new AudioPlayer.Listener() {
      @Override
      public void onProgress(long position, long duration) {
      }

      @Override
      public void onStateChanged(AudioPlayer.PlayerState state, long position, long duration) {
        heard.add(state.name());
      }

      @Override
      public void onRetry(int count) {
        heard.add(String.valueOf(count));
      }
    });
    player.load(host.server.url("/missing"));
    // Twenty-six load errors: the first 25 are retried with counts 0 to 24, and the 26th ends in
    // ERROR.
    for (int i = 0; i < 26; i++) {
      player.onLoadError(0, null, null, null, new IOException(), false);
    }
    assertEquals("[LOADING, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, ERROR]", heard.toString());

    heard.clear();
    player.load(host.server.url("/missing"));
    // The first unexpected error rebuilds the player, giving retry 0 and a new LOADING; the second
    // gives ERROR.
    player.onPlayerError(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, new IllegalStateException()));
    player.onPlayerError(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, new IllegalStateException()));
    assertEquals("[LOADING, 0, LOADING, ERROR]", heard.toString());
  }

  @Test
  public void pollingRetriesFiveTimesBeforeTheTitleClears() throws Exception {
    final WritableMap station = host.station(9, "/live/9");
    station.putString("trackInfoUrl", host.server.url("/info/9"));
    host.control.playStop(station);
    // Advances up to 400 simulated seconds, one at a time; the 10 ms real sleep lets fetches
    // running off the main looper finish.
    for (int i = 0; i < 400 && !host.seen("title", "title=null"); i++) {
      host.idle(Duration.ofSeconds(1));
      Thread.sleep(10);
    }
    assertTrue(host.seen("title", "{id=9, title=null}"));
    // Six requests, the first poll plus five retries, come before the title is cleared to null.
    assertEquals(6, host.server.requests().stream().filter(request -> request.path.equals("/info/9")).count());
  }

  @Test
  public void stationNeedsItsKeysAndAPositiveId() throws Exception {
    final WritableMap noStreamType = Arguments.createMap();
    noStreamType.putInt("id", 1);
    noStreamType.putInt("status", 1);
    noStreamType.putString("name", "Station 1");
    noStreamType.putString("streamUrl", host.server.url("/live/1"));
    // A map without streamType makes playStop throw NoSuchElementException before anything is
    // sent.
    assertThrows(NoSuchElementException.class, () -> host.control.playStop(noStreamType));

    // Id 0 is not positive: the stream is still requested once, but no state event reaches
    // JavaScript.
    host.control.playStop(host.station(0, "/live/0"));
    host.until(() -> false, 500);
    assertEquals(1, host.server.requests().size());
    assertTrue(host.events("state").isEmpty());
  }

  @Test
  public void streamTypeAndUrlDecideWhatPlays() throws Exception {
    // Type 1 with an empty URL produces no event and no request.
    PlayerService.sendStartStop(host.app, station(1, ""));
    host.until(() -> false, 300);
    assertTrue(host.events("").isEmpty());
    assertTrue(host.server.requests().isEmpty());

    // Type 4 reports an error without contacting the server.
    PlayerService.sendStartStop(host.app, station(4, host.server.url("/live/7")));
    assertTrue(host.until(() -> host.seen("state", "{id=7, state=error"), 1000));
    assertTrue(host.server.requests().isEmpty());

    // Type 5 with a finite playlist reports a 60000 ms duration.
    PlayerService.sendStartStop(host.app, station(5, host.server.url("/playlist.m3u8?seconds=60")));
    assertTrue(host.until(() -> host.seen("seek", "duration=60000"), 5000));
    // Without seconds, the same type is played as id 8; the test expects at least four
    // /episode.wav requests and a playing state.
    final Station live = station(5, host.server.url("/playlist.m3u8"));
    live.id = 8;
    PlayerService.sendStartStop(host.app, live);
    assertTrue(host.until(() -> host.server.requests().stream().filter(request -> request.path.equals("/episode.wav")).count() >= 4, 5000));
    assertTrue(host.seen("state", "{id=8, state=playing"));
  }
}
