/*
 * A React Native module, named "PlayerControl" to JS, that passes commands from JS to
 * PlayerService and relays local broadcasts back as events. Each @ReactMethod logs through
 * Crashlytics and calls a PlayerService static method, turning station maps into Station objects
 * via _fromReadableMap. initialize registers a receiver for seven broadcast actions. Their extras
 * are copied into WritableMaps and emitted through _emit as one "player" device event carrying an
 * event name and a payload. onCatalystInstanceDestroy unregisters the receiver and clears the
 * emitter, after which _emit drops everything.
 */
package net.landezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PlayerControl extends ReactContextBaseJavaModule {
  private static final String LOG_TAG = "PlayerControl";

  /**
   * An anonymous IntentFilter subclass whose initializer adds the actions; an action left out here
   * never reaches onReceive, even if a switch case handles it.
   */
  private final IntentFilter _intentFilter = new IntentFilter() {{
    addAction("net.landezo.app.PlayerService.ACTION_STATE");
    addAction("net.landezo.app.PlayerService.ACTION_RETRY");
    addAction("net.landezo.app.PlayerService.ACTION_TITLE");
    addAction("net.landezo.app.PlayerService.ACTION_SEEK");
    addAction("net.landezo.app.PlayerService.ACTION_TIMER");
    addAction("net.landezo.app.PlayerService.ACTION_ALARM");
    addAction("net.landezo.app.MainActivity.ACTION_VIEW");
  }};

  /**
   * Both are set in initialize; _eventEmitter is null before then and after teardown, which _emit
   * checks.
   */
  private LocalBroadcastManager _broadcastManager;
  private DeviceEventManagerModule.RCTDeviceEventEmitter _eventEmitter;

  private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing station id reads as 0, and ids of 0 or below mean no station.
      final int id = intent.getIntExtra("net.landezo.app.PlayerService.KEY_STATION_ID", 0);
      Crashlytics.log(Log.DEBUG, LOG_TAG, "onReceive: " + intent.getAction() + " #" + id);
      // Timer and alarms
      switch (intent.getAction()) {
        case "net.landezo.app.PlayerService.ACTION_TIMER": {
          // WritableMap has no long type, so 64-bit values such as this end time and the time
          // fields below travel to JS as decimal strings.
          final long timerEndTime = intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIMER", 0L);
          final WritableMap params = Arguments.createMap();
          params.putString("timerEndTime", String.valueOf(timerEndTime));
          _emit("timer", params);
          break;
        }

        case "net.landezo.app.PlayerService.ACTION_ALARM":
          // An alarm broadcast without a positive id emits "alarm" with no payload key, which sets
          // it apart from one carrying alarm details.
          if (id <= 0) {
            _emit("alarm", null);
          } else {
            final int hour = intent.getIntExtra("net.landezo.app.PlayerService.KEY_HOUR", 0);
            final int minute = intent.getIntExtra("net.landezo.app.PlayerService.KEY_MINUTE", 0);
            final long time = intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIME", 0);
            final boolean[] days = intent.getBooleanArrayExtra("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK");

            final WritableMap params = Arguments.createMap();
            params.putInt("id", id);
            params.putInt("hour", hour);
            params.putInt("minute", minute);
            params.putString("time", String.valueOf(time));
            // With no day-array extra, "days" is left out of the payload.
            if (days != null) {
              final WritableArray daysArray = Arguments.createArray();
              for (boolean day : days) {
                daysArray.pushBoolean(day);
              }
              params.putArray("days", daysArray);
            }
            _emit("alarm", params);
          }
          break;
      }

      // Both switches test the same action. Timer and alarm match no case in the second one, and
      // every other action needs a positive id.
      if (id <= 0) {
        return;
      }

      final WritableMap params;
      switch (intent.getAction()) {
        case "net.landezo.app.PlayerService.ACTION_STATE": {
          final String state = intent.getStringExtra("net.landezo.app.PlayerService.KEY_STATE");
          final String quality = intent.getStringExtra("net.landezo.app.PlayerService.KEY_QUALITY");

          params = Arguments.createMap();
          params.putInt("id", id);
          params.putString("state", state);
          params.putString("quality", quality);
          // Optional extras become keys only when present, so JS sees a missing key rather than 0.
          if (intent.hasExtra("net.landezo.app.PlayerService.KEY_PODCAST_ID")) {
            params.putInt("podcastId", intent.getIntExtra("net.landezo.app.PlayerService.KEY_PODCAST_ID", 0));
          }
          // KEY_DURATION gates all three progress fields together; position and duration are
          // narrowed to int for putInt.
          if (intent.hasExtra("net.landezo.app.PlayerService.KEY_DURATION")) {
            final long time = intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIME", 0L);
            final long position = intent.getLongExtra("net.landezo.app.PlayerService.KEY_POSITION", 0L);
            final long duration = intent.getLongExtra("net.landezo.app.PlayerService.KEY_DURATION", 0L);

            params.putString("time", String.valueOf(time));
            params.putInt("position", (int) position);
            params.putInt("duration", (int) duration);
          }
          if (intent.hasExtra("net.landezo.app.PlayerService.KEY_TIMER")) {
            final long timerEndTime = intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIMER", 0L);
            params.putString("timerEndTime", String.valueOf(timerEndTime));
          }
          _emit("state", params);
          break;
        }

        // Unlike ACTION_STATE, a seek always sends time, position and duration, each defaulting to
        // 0.
        case "net.landezo.app.PlayerService.ACTION_SEEK": {
          final String state = intent.getStringExtra("net.landezo.app.PlayerService.KEY_STATE");
          final long time = intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIME", 0L);
          final long position = intent.getLongExtra("net.landezo.app.PlayerService.KEY_POSITION", 0L);
          final long duration = intent.getLongExtra("net.landezo.app.PlayerService.KEY_DURATION", 0L);

          params = Arguments.createMap();
          params.putInt("id", id);
          params.putString("state", state);
          params.putString("time", String.valueOf(time));
          params.putInt("position", (int) position);
          params.putInt("duration", (int) duration);
          _emit("seek", params);
          break;
        }

        case "net.landezo.app.PlayerService.ACTION_TITLE": {
          final String title = intent.getStringExtra("net.landezo.app.PlayerService.KEY_TITLE");
          params = Arguments.createMap();
          params.putInt("id", id);
          params.putString("title", title);
          _emit("title", params);
          break;
        }

        case "net.landezo.app.PlayerService.ACTION_RETRY": {
          final int count = intent.getIntExtra("net.landezo.app.PlayerService.KEY_COUNT", 0);
          params = Arguments.createMap();
          params.putInt("id", id);
          params.putInt("count", count);
          _emit("retry", params);
          break;
        }

        // Sent under MainActivity's action name but read with PlayerService's extra keys.
        case "net.landezo.app.MainActivity.ACTION_VIEW": {
          final String name = intent.getStringExtra("net.landezo.app.PlayerService.KEY_NAME");
          final String streamUrl = intent.getStringExtra("net.landezo.app.PlayerService.KEY_STREAM_URL");

          params = Arguments.createMap();
          params.putInt("id", id);
          params.putString("name", name);
          params.putString("streamUrl", streamUrl);
          if (intent.hasExtra("net.landezo.app.PlayerService.KEY_PODCAST_ID")) {
            params.putInt("podcastId", intent.getIntExtra("net.landezo.app.PlayerService.KEY_PODCAST_ID", 0));
          }
          if (intent.hasExtra("net.landezo.app.PlayerService.KEY_TITLE")) {
            params.putString("title", intent.getStringExtra("net.landezo.app.PlayerService.KEY_TITLE"));
          }
          _emit("view", params);
          break;
        }
      }
    }
  };

  public PlayerControl(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void initialize() {
    super.initialize();

    // The emitter and the receiver are both set up here, so no broadcast is relayed before
    // initialize.
    _eventEmitter = getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    _broadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
    _broadcastManager.registerReceiver(_broadcastReceiver, _intentFilter);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // Unregisters first; the null emitter then turns any emit still in flight into a no-op.
    _broadcastManager.unregisterReceiver(_broadcastReceiver);
    _eventEmitter = null;
    super.onCatalystInstanceDestroy();
  }

  @Override
  public String getName() {
    return "PlayerControl";
  }

  /**
   * These methods take no callback, so within this module results reach JS only as emitted
   * "player" events.
   */
  @ReactMethod
  public void getState() {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "getState");
    PlayerService.requestState(getReactApplicationContext());
  }

  /**
   * playNop, playStop and playPause differ only in the PlayerService call, and each needs the
   * required station keys read by _fromReadableMap.
   */
  @ReactMethod
  public void playNop(ReadableMap station) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "playNop: " + station);
    PlayerService.sendPlayNop(getReactApplicationContext(), _fromReadableMap(station));
  }

  @ReactMethod
  public void playStop(ReadableMap station) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "playStop: " + station);
    PlayerService.sendStartStop(getReactApplicationContext(), _fromReadableMap(station));
  }

  @ReactMethod
  public void playPause(ReadableMap station) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "playPause: " + station);
    PlayerService.sendPlayPause(getReactApplicationContext(), _fromReadableMap(station));
  }

  @ReactMethod
  public void setTimer(int seconds) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "setTimer " + seconds);
    PlayerService.sendTimer(getReactApplicationContext(), seconds);
  }

  @ReactMethod
  public void seekTo(int position) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "seekTo " + position);
    PlayerService.sendSeek(getReactApplicationContext(), position);
  }

  @ReactMethod
  public void setQuality(String quality) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "setQuality " + quality);
    PlayerService.sendQuality(getReactApplicationContext(), quality);
  }

  /**
   * Example: daysArray [true, false] gives boolean[]{true, false}, while a null or empty array
   * gives null, which is still put into the bundle. The log says "repeat" for any non-null array,
   * even an empty one.
   */
  @ReactMethod
  public void scheduleAlarm(
      ReadableMap station,
      int hour,
      int minute,
      ReadableArray daysArray) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "setAlarm " +
      hour + ":" + minute + (daysArray != null ? " repeat" : "") + " " + station);
    boolean[] daysOfWeek = null;
    if (daysArray != null && daysArray.size() > 0) {
      daysOfWeek = new boolean[daysArray.size()];
      for (int i = 0; i < daysOfWeek.length; i++) {
        daysOfWeek[i] = daysArray.getBoolean(i);
      }
    }

    final Station s = _fromReadableMap(station);
    final Bundle arg = new Bundle();
    // Station fields are written under the KEY_STATION. prefix, and the id is also stored under
    // KEY_STATION_ID next to hour, minute and days.
    s.writeToBundle(arg, "net.landezo.app.PlayerService.KEY_STATION.");
    arg.putInt("net.landezo.app.PlayerService.KEY_STATION_ID", s.id);
    arg.putInt("net.landezo.app.PlayerService.KEY_HOUR", hour);
    arg.putInt("net.landezo.app.PlayerService.KEY_MINUTE", minute);
    arg.putBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK", daysOfWeek);
    PlayerService.scheduleAlarms(getReactApplicationContext(), arg);
  }

  @ReactMethod
  public void cancelAlarm() {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "cancelAlarm");
    PlayerService.cancelAlarms(getReactApplicationContext());
  }

  /**
   * id, status, name, streamType and streamUrl are read without hasKey checks, so JS must supply
   * them. The optional keys, with subtitle mapped to title and trackInfoUrl to infoUrl, leave
   * Station's defaults when absent.
   */
  private Station _fromReadableMap(ReadableMap station) {
    final Station s = new Station();
    s.id = station.getInt("id");
    s.status = station.getInt("status");
    s.name = station.getString("name");
    if (station.hasKey("subtitle")) {
      s.title = station.getString("subtitle");
    }
    s.streamType = station.getInt("streamType");
    s.streamUrl = station.getString("streamUrl");
    if (station.hasKey("trackInfoUrl")) {
      s.infoUrl = station.getString("trackInfoUrl");
    }
    if (station.hasKey("quality")) {
      s.quality = station.getString("quality");
    }
    if (station.hasKey("podcastId")) {
      s.podcastId = station.getInt("podcastId");
    }
    return s;
  }

  /**
   * Every event goes out on the single "player" channel as {event, payload}, so JS dispatches on
   * the event field; payload is omitted when params is null.
   */
  private void _emit(String event, WritableMap params) {
    if (_eventEmitter == null) {
      return;
    }

    final WritableMap payload = Arguments.createMap();
    payload.putString("event", event);
    if (params != null) {
      payload.putMap("payload", params);
    }
    _eventEmitter.emit("player", payload);
  }
}
