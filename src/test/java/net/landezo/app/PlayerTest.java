/*
 * Drives the player end to end under Robolectric. Before each test a fresh Host is built, and it
 * is closed after the test. Each test calls PlayerControl, a receiver or PlayerService, and lets
 * Host hand started service intents to PlayerService and run the main looper. It then checks three
 * things: the "player" events that Host reads back from the log, the requests the station server
 * saw, and the notification that was posted.
 */
package net.landezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;

import net.landezo.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;
import java.util.stream.Collectors;

/** One test a job, from PlayerControl's call to the "player" event that JavaScript gets. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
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
   * Starts the station through playStop and waits up to 5 s for a new playing state. Counting the
   * state events first and skipping them stops a playing state from an earlier station from ending
   * the wait.
   */
  private void play(WritableMap station) throws InterruptedException {
    final int playing = host.events("state").size();
    host.control.playStop(station);
    assertTrue(host.until(() -> host.events("state").stream().skip(playing).anyMatch(e -> e.contains("state=playing")), 5000));
  }

  /**
   * Checks only the latest state event, so success means the player has settled in that state. At
   * least one state event must already be logged, because an empty list makes get(-1) throw.
   */
  private boolean awaitState(String state) throws InterruptedException {
    return host.until(() -> host.events("state").get(host.events("state").size() - 1).contains("state=" + state), 5000);
  }

  @Test
  public void playsAStation() throws Exception {
    // Reports a connected Ethernet network before playing; the request below is then expected to
    // carry quality=hq.
    shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
    play(host.station(1, "/live/1?id=1"));
    // The first state event is loading, and it carries the station id and the chosen quality.
    assertTrue(host.events("state").get(0).contains("{id=1, state=loading, quality=hq}"));
    final StationServer.Request request = host.server.requests().get(0);
    // The station's own query id=1 is kept, and quality=hq is appended after it.
    assertEquals("id=1&quality=hq", request.query);
    assertTrue(request.userAgent.startsWith("ExampleApp"));
    final Notification notification = host.notification();
    assertEquals("Station 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // For this live stream the first notification action is Stop; the finite episode in
    // notificationActionsAndTap gets Pause instead.
    assertEquals("Stop", notification.actions[0].title.toString());
  }

  @Test
  public void stopsThePlayingStation() throws Exception {
    play(host.station(1, "/live/1"));
    // A second playStop with the playing station's id acts as a toggle and stops it, and the
    // notification is then removed.
    host.control.playStop(host.station(1, "/live/1"));
    assertTrue(awaitState("stopped"));
    assertNull(host.notification());
  }

  @Test
  public void pausesAndResumes() throws Exception {
    play(host.station(1, "/live/1"));
    host.control.playPause(host.station(1, "/live/1"));
    // Pausing a live stream reports stopped, not paused. Resuming opens the stream again, so the
    // server has seen two requests.
    assertTrue(awaitState("stopped"));
    host.control.playPause(host.station(1, "/live/1"));
    assertTrue(awaitState("playing"));
    assertEquals(2, host.server.requests().size());

    play(host.station(2, "/episode.wav?seconds=60"));
    host.control.playPause(host.station(2, "/episode.wav?seconds=60"));
    // A finite episode does report paused, and resuming it makes no new request: two live requests
    // plus one episode request make three.
    assertTrue(awaitState("paused"));
    host.control.playPause(host.station(2, "/episode.wav?seconds=60"));
    assertTrue(awaitState("playing"));
    assertEquals(3, host.server.requests().size());
  }

  @Test
  public void playNopPlaysOnlyWhenIdle() throws Exception {
    host.control.playNop(host.station(1, "/live/1"));
    assertTrue(awaitState("playing"));
    host.control.playNop(host.station(2, "/live/2"));
    // Waits half a second of real time, long enough for a second station to reach the server had
    // playNop taken it.
    host.until(() -> false, 500);
    assertEquals(1, host.server.requests().size());
    assertFalse(host.seen("state", "id=2"));
  }

  @Test
  public void showsTheTrackTitle() throws Exception {
    host.server.setTitle(1, "First");
    final WritableMap station = host.station(1, "/live/1");
    station.putString("trackInfoUrl", host.server.url("/info/1"));
    play(station);
    // The title comes from polling trackInfoUrl. A later change on the server must reach both the
    // title event and the notification text, so polling must go on while the station plays.
    assertTrue(host.until(() -> host.seen("title", "{id=1, title=First}"), 5000));
    assertEquals("First", host.notificationText());
    host.server.setTitle(1, "Second");
    assertTrue(host.until(() -> host.seen("title", "{id=1, title=Second}"), 5000));
    assertEquals("Second", host.notificationText());
  }

  @Test
  public void retriesWhereNothingListens() throws Exception {
    final int port;
    // Binds a free port and closes the socket at once, so the address refuses connections and
    // every attempt fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The path is unused, because the stream URL is replaced with the closed port.
    final WritableMap station = host.station(1, "");
    station.putString("streamUrl", "http://127.0.0.1:" + port + "/live");
    host.control.playStop(station);
    assertTrue(host.until(() -> host.seen("retry", "count=2"), 5000));
    // Cuts each retry event from "count=" onward, so the three events must carry counts 0, 1 and 2
    // in that order; the events' closing brackets stay on.
    assertEquals("[count=0}}], count=1}}], count=2}}]]", host.events("retry").stream().map(e -> e.substring(e.indexOf("count="))).collect(Collectors.toList()).toString());
    // The notification shows the latest retry count.
    assertEquals("Retrying (2)…", host.notificationText());
  }

  @Test
  public void seeksInFiniteContent() throws Exception {
    play(host.station(1, "/episode.wav?seconds=60"));
    // The first seek event reports position 0 and the 60 s length in milliseconds, 60000.
    assertTrue(host.seen("seek", "position=0, duration=60000"));
    host.control.seekTo(30000);
    assertTrue(host.until(() -> host.seen("seek", "position=30000, duration=60000"), 1000));
    // Simulated time moves the position on. After the seek to 45000 ms, 16 more seconds run past
    // 60000 ms, so the last state is ended.
    host.idle(Duration.ofSeconds(10));
    host.control.seekTo(45000);
    assertTrue(host.until(() -> host.seen("seek", "position=45000, duration=60000"), 1000));
    host.idle(Duration.ofSeconds(16));
    assertTrue(host.events("state").get(host.events("state").size() - 1).contains("state=ended"));
  }

  @Test
  public void sleepTimerStopsPlayback() throws Exception {
    play(host.station(1, "/live/1"));
    // The argument is in seconds: 60 gives an end time about 60000 ms from now, within the 1 s
    // tolerance below.
    host.control.setTimer(60);
    assertTrue(host.until(() -> !host.events("timer").isEmpty(), 1000));
    // Joins every run of digits, so this relies on the timer event holding a single number, the
    // end time.
    final long end = Long.parseLong(host.events("timer").get(0).replaceAll("\\D*(\\d+)\\D*", "$1"));
    assertEquals(System.currentTimeMillis() + 60_000, end, 1000);
    // After 59 simulated seconds the station still plays; one more second reaches the end time and
    // stops it.
    host.idle(Duration.ofSeconds(59));
    assertTrue(host.events("state").get(host.events("state").size() - 1).contains("state=playing"));
    host.idle(Duration.ofSeconds(1));
    assertTrue(awaitState("stopped"));

    // Setting 30 and then 0 cancels the pending timer, which is reported as timerEndTime=0.
    host.control.setTimer(30);
    host.control.setTimer(0);
    assertTrue(host.until(() -> host.events("timer").get(host.events("timer").size() - 1).contains("timerEndTime=0"), 1000));
  }

  @Test
  public void qualityRestartsTheStream() throws Exception {
    play(host.station(1, "/live/1?id=1"));
    host.control.setQuality("hq");
    // A quality change restarts playback, so a second request arrives with quality=hq in its
    // query.
    assertTrue(awaitState("playing"));
    assertTrue(host.seen("state", "state=playing, quality=hq"));
    assertEquals("id=1&quality=hq", host.server.requests().get(1).query);
  }

  @Test
  public void schedulesAndFiresAnAlarm() throws Exception {
    final Calendar now = Calendar.getInstance();
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, while the days array starts at index 0, so today is
    // index DAY_OF_WEEK - 1. This formula picks the day two days ahead. On a Monday (2), weekday
    // is 3, Wednesday, which is DAY_OF_WEEK 4, hence the weekday + 1 check below. On a Saturday
    // (7), it gives 1, Monday. Picking a day two days ahead keeps 6:30 in the future at any time
    // of day.
    final int weekday = (now.get(Calendar.DAY_OF_WEEK) + 1) % 7;
    final WritableArray days = Arguments.createArray();
    for (int i = 0; i < 7; i++) {
      days.pushBoolean(i == weekday);
    }
    host.control.scheduleAlarm(host.station(7, "/live/7"), 6, 30, days);
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    final long time = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    final Calendar trigger = Calendar.getInstance();
    trigger.setTimeInMillis(time);
    assertEquals(weekday + 1, trigger.get(Calendar.DAY_OF_WEEK));
    assertEquals(6, trigger.get(Calendar.HOUR_OF_DAY));
    // The next trigger lies in the future and within eight days.
    assertTrue(time > System.currentTimeMillis() && time < System.currentTimeMillis() + 8 * 86_400_000L);
    // A weekly alarm leaves two alarms scheduled with the system; the one-shot alarm set below
    // leaves one.
    assertEquals(2, alarms.getScheduledAlarms().size());
    // The alarm event echoes the station id, hour, minute, trigger time and days array.
    assertTrue(host.until(() -> host.seen("alarm", "{id=7, hour=6, minute=30, time=" + time + ", days=" + days + "}"), 1000));

    // A one-shot alarm at the current hour and minute, so firing its saved intent right away falls
    // in its window and plays station 7.
    host.control.scheduleAlarm(host.station(7, "/live/7"), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), null);
    assertEquals(1, alarms.getScheduledAlarms().size());
    final Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    // Calls the receiver directly with the intent the alarm would deliver, instead of waiting for
    // the alarm.
    new AlarmReceiver().onReceive(host.app, fired);
    assertTrue(host.until(() -> host.seen("state", "{id=7, state=playing"), 5000));

    // Registers the default alarm sound with ShadowMediaPlayer so it can be prepared.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    // The next audio focus request fails.
    shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    new AlarmReceiver().onReceive(host.app, fired);
    assertTrue(host.until(() -> !host.events("timer").isEmpty(), 1000));
    assertTrue(awaitState("playing"));
    // With focus refused, station 7 is expected to report an error, while a timer event and a
    // later playing state still follow.
    assertTrue(host.seen("state", "{id=7, state=error"));
  }

  @Test
  public void cancelsAnAlarmAndReschedulesOnBoot() throws Exception {
    host.control.scheduleAlarm(host.station(7, "/live/7"), 6, 30, null);
    final AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
    final ShadowAlarmManager alarms = shadowOf(alarmManager);
    final long time = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    // Cancels the system alarm directly, so only the boot handling below can bring it back, at the
    // same trigger time.
    alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
    new AlarmReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(time, alarms.peekNextScheduledAlarm().getTriggerAtMs());

    host.idle(Duration.ZERO);
    // Clears the log after handing on pending intents, so the events checked below come from
    // cancelAlarm alone.
    ShadowLog.clear();
    host.control.cancelAlarm();
    assertNull(alarms.peekNextScheduledAlarm());
    host.idle(Duration.ZERO);
    // A cancelled alarm is reported as an alarm event with no fields.
    assertEquals("[emit [player, {event=alarm}]]", host.events("alarm").toString());
  }

  @Test
  public void getStateReportsStationAndAlarm() throws Exception {
    play(host.station(1, "/live/1"));
    // After clearing the log, getState must re-send the current station state and one alarm event,
    // even with no alarm set.
    ShadowLog.clear();
    host.control.getState();
    assertTrue(host.until(() -> host.seen("state", "{id=1, state=playing"), 1000));
    assertEquals(1, host.events("alarm").size());
  }

  @Test
  public void notificationActionsAndTap() throws Exception {
    final WritableMap station = host.station(1, "/episode.wav?seconds=60");
    station.putString("subtitle", "Morning");
    play(station);
    // A finite episode shows Pause first; sending it pauses playback and turns the action into
    // Play.
    assertEquals("Pause", host.notification().actions[0].title.toString());
    host.notification().actions[0].actionIntent.send();
    assertTrue(awaitState("paused"));
    assertEquals("Play", host.notification().actions[0].title.toString());

    host.notification().contentIntent.send();
    // The activity is built from the intent that the content intent started, and MainActivity then
    // passes the station on as a view event.
    Robolectric.buildActivity(MainActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
    // The subtitle set on the station comes back as title in the view event.
    assertTrue(host.until(() -> host.seen("view", "{id=1, name=Station 1, streamUrl=" + host.server.url("/episode.wav?seconds=60") + ", title=Morning}"), 1000));

    // The second action ends playback and removes the notification.
    host.notification().actions[1].actionIntent.send();
    assertTrue(host.until(() -> host.notification() == null, 1000));
  }

  private void mediaButton(int keyCode) {
    // Sends only a key-down event, through MediaButtonReceiver, which hands it on to
    // PlayerService.
    new MediaButtonReceiver().onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
      .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
  }

  @Test
  public void mediaButtonsToggleAndStop() throws Exception {
    play(host.station(1, "/episode.wav?seconds=60"));
    mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(awaitState("paused"));
    // HEADSETHOOK toggles like PLAY_PAUSE and resumes the paused episode.
    mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
    assertTrue(awaitState("playing"));
    mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
    assertTrue(awaitState("stopped"));
  }

  @Test
  public void audioFocusAndNoise() throws Exception {
    play(host.station(1, "/live/1"));
    final PlayerService service = host.service.get();
    // Ducking logs volume 0.2 under the AudioRenderer tag, and regaining focus logs 1.0.
    service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals("[volume 0.2, volume 1.0]", ShadowLog.getLogsForTag("AudioRenderer").stream().map(l -> l.msg).collect(Collectors.toList()).toString());

    // A transient loss stops the live stream, and the following gain starts it again.
    service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(awaitState("stopped"));
    service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(awaitState("playing"));

    // The becoming-noisy broadcast, sent when audio output is about to switch to the speaker,
    // stops playback.
    host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    assertTrue(awaitState("stopped"));

    host.control.playPause(host.station(1, "/live/1"));
    assertTrue(awaitState("playing"));
    service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertTrue(awaitState("stopped"));
    // After a full loss the notification remains but is no longer ongoing.
    assertEquals(0, host.notification().flags & Notification.FLAG_ONGOING_EVENT);
  }

  @Test
  public void packageGivesModulesAndViewManagers() {
    // Host takes modules.get(0) as PlayerControl, so PlayerControl must stay first in this order.
    assertEquals("[PlayerControl, Localizations, InterstitialAd]", host.modules.stream().map(NativeModule::getName).collect(Collectors.toList()).toString());
    assertEquals("[TimePicker, Banner]", new PlayerPackage().createViewManagers(null).stream().map(ViewManager::getName).collect(Collectors.toList()).toString());
  }
}
