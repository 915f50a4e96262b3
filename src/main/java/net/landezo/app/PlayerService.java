/*
 * Runs a started Android service that plays station audio streams and sleeps, wakes and reports on
 * command. Static helpers send Intents through startService(), and onStartCommand() dispatches
 * each action to playStation(), resumePlayback(), shutdown(), the sleep timer or the alarm
 * handler. The AudioPlayer listener callbacks (onStateChanged, onProgress, onRetry) move the
 * shared state field, which setState() broadcasts locally and buildNotification() renders as a
 * media-style notification that also sets foreground status. While a station plays, a chain of
 * PollingTask requests fetches track titles from the station's info URL. A wake-up alarm lives in
 * SharedPreferences and AlarmManager and falls back to the system alarm tone when its stream
 * fails.
 */
package net.landezo.app;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.landezo.app.util.CompatAsyncTask;
import net.landezo.app.util.InfoReader;
import net.landezo.app.util.TrackInfoParser;

import ua.hitfm.app.R;

/**
 * One instance holds every piece of playback state in fields. Those fields change from
 * onStartCommand(), player callbacks, audio focus callbacks and runnables posted on Handlers
 * created in onCreate().
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, AudioPlayer.Listener {
    private static final String _log_tag = "PlayerService";

    /**
     * Action strings are used both as Intent actions the service receives and as actions of the
     * local broadcasts it sends (STATE, TITLE, SEEK, RETRY, TIMER, ALARM).
     */
    private static final String ACTION_PLAY_STOP = "net.landezo.app.PlayerService.ACTION_PLAY_STOP";
    private static final String ACTION_PLAY_PAUSE = "net.landezo.app.PlayerService.ACTION_PLAY_PAUSE";
    private static final String ACTION_PLAY_NOP = "net.landezo.app.PlayerService.ACTION_PLAY_NOP";
    private static final String ACTION_SEEK = "net.landezo.app.PlayerService.ACTION_SEEK";
    private static final String ACTION_STATE = "net.landezo.app.PlayerService.ACTION_STATE";
    private static final String ACTION_TITLE = "net.landezo.app.PlayerService.ACTION_TITLE";
    private static final String ACTION_RETRY = "net.landezo.app.PlayerService.ACTION_RETRY";
    /**
     * ACTION_ALARM is also the SharedPreferences key of the boolean flag that marks a stored alarm
     * as present.
     */
    private static final String ACTION_ALARM = "net.landezo.app.PlayerService.ACTION_ALARM";
    private static final String ACTION_ALARM_SCHEDULE = "net.landezo.app.PlayerService.ACTION_ALARM_SCHEDULE";
    private static final String ACTION_STOP = "net.landezo.app.PlayerService.ACTION_STOP";
    private static final String ACTION_TIMER = "net.landezo.app.PlayerService.ACTION_TIMER";
    private static final String ACTION_QUALITY = "net.landezo.app.PlayerService.ACTION_QUALITY";

    /**
     * These keys name Intent and Bundle extras. KEY_HOUR, KEY_MINUTE, KEY_DAY_OF_WEEK and KEY_TIME
     * also serve as SharedPreferences keys for the stored alarm.
     */
    private static final String KEY_TITLE = "net.landezo.app.PlayerService.KEY_TITLE";
    private static final String KEY_STATION = "net.landezo.app.PlayerService.KEY_STATION";
    /**
     * Prefix under which Station writes and reads its fields, both in Bundles and in
     * SharedPreferences.
     */
    private static final String KEY_STATION_PREFIX = "net.landezo.app.PlayerService.KEY_STATION.";
    private static final String KEY_STATION_ID = "net.landezo.app.PlayerService.KEY_STATION_ID";
    private static final String KEY_PODCAST_ID = "net.landezo.app.PlayerService.KEY_PODCAST_ID";
    private static final String KEY_STREAM_URL = "net.landezo.app.PlayerService.KEY_STREAM_URL";
    private static final String KEY_STATE = "net.landezo.app.PlayerService.KEY_STATE";
    private static final String KEY_COUNT = "net.landezo.app.PlayerService.KEY_COUNT";
    private static final String KEY_QUALITY = "net.landezo.app.PlayerService.KEY_QUALITY";
    private static final String KEY_HOUR = "net.landezo.app.PlayerService.KEY_HOUR";
    private static final String KEY_MINUTE = "net.landezo.app.PlayerService.KEY_MINUTE";
    private static final String KEY_DAY_OF_WEEK = "net.landezo.app.PlayerService.KEY_DAY_OF_WEEK";
    private static final String KEY_TIME = "net.landezo.app.PlayerService.KEY_TIME";
    private static final String KEY_TIMER = "net.landezo.app.PlayerService.KEY_TIMER";
    private static final String KEY_SECONDS = "net.landezo.app.PlayerService.KEY_SECONDS";
    private static final String KEY_POSITION = "net.landezo.app.PlayerService.KEY_POSITION";
    private static final String KEY_DURATION = "net.landezo.app.PlayerService.KEY_DURATION";
    private static final String KEY_NAME = "net.landezo.app.PlayerService.KEY_NAME";

    /**
     * Notification channel id, registered by createChannel() on Android O and later and passed to
     * every notification builder.
     */
    private static final String CHANNEL_ID = "net.landezo.app.PlayerService.CHANNEL_ID";

    private static final String DEFAULT_USER_AGENT = "";
    private static final int NOTIFICATION_ID = 12;

    /**
     * Internal playback state. Its status string is the value sent under KEY_STATE in state and
     * progress broadcasts.
     */
    private enum PlayerState {
        LOADING("loading"),
        PLAYING("playing"),
        ENDED("ended"),
        PAUSED("paused"),
        STOPPED("stopped"),
        ERROR("error");

        public final String status;

        private PlayerState(String status) {
            this.status = status;
        }
    }

    /**
     * Current station, null until the first playStation(). It stays set after playback stops, so
     * resume, notification building and broadcasts can still use it.
     */
    private Station station = null;
    private PlayerState state = PlayerState.STOPPED;
    private AudioManager audioManager;
    private ComponentName mediaButtonReceiver;
    /**
     * Guards registerMediaSession() and unregisterMediaSession() so each runs at most once per
     * registration.
     */
    private boolean mediaButtonRegistered;
    private MediaSession mediaSession;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * True from startPolling() until stopPolling(). Repeated PLAYING callbacks therefore do not
     * restart the title fetch chain.
     */
    private boolean pollingActive;
    private AudioPlayer player;
    /**
     * Set only on a transient focus loss while active. requestFocus(), abandonFocus() and a focus
     * gain clear it.
     */
    private boolean resumeOnFocusGain;
    private String trackTitle;
    /**
     * position and duration are the latest values from the player, and updateTime is the
     * wall-clock time they arrived. duration > 0 separates seekable media from live streams.
     * timerEnd is the wall-clock time the sleep timer fires, or 0 when no timer is set.
     */
    private long position, duration, updateTime, timerEnd;
    private PollingTask pollingTask;
    private NotificationManagerCompat notificationManager;
    private LocalBroadcastManager broadcastManager;
    private Handler keepAliveHandler, retryHandler, timerHandler;
    private boolean inForeground;
    /**
     * Latest reconnect count reported while LOADING. setState() resets it on every transition.
     */
    private int retryCount;
    private AudioFocusRequest focusRequest;
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private ConnectivityManager connectivityManager;
    /**
     * Quality value appended to the current stream URL, or null when none was added. It is
     * broadcast with the state.
     */
    private String quality;
    private boolean alarmTriggered;
    /**
     * Ringtone played as the alarm fallback. It is non-null only while the tone plays, and
     * stopPlayback() stops and clears it.
     */
    private Ringtone alarmTone;

    /**
     * Static so that the static helpers and the static PollingTask class can log through
     * Crashlytics under the same tag.
     */
    private static void log(int priority, String message) {
        Crashlytics.log(priority, _log_tag, message);
    }

    /**
     * Chooses "hq" on Wi-Fi, Ethernet or WiMAX and "sq" on any other connection type. With no
     * active network it returns null, and playStation() then adds no quality parameter.
     */
    private String qualityForNetwork() {
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return null;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
                return "hq";
            default:
                return "sq";
        }
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY handler. It stops the player only while playing or loading, but
     * it drops audio focus whenever a player exists.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log(Log.VERBOSE, "_noisyAudioReceiver: " + intent);
            if (player != null) {
                if (isActive(false)) {
                    player.stop();
                }
                abandonFocus();
            }
        }
    };

    /**
     * While playing or loading, this runnable reposts itself every 300 000 ms (five minutes).
     * startPolling() starts it and stopPolling() removes it.
     */
    private final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActive(false)) {
                keepAliveHandler.postDelayed(keepAliveRunnable, 300_000);
            }
        }
    };
    /**
     * Sleep timer expiry. timerEnd is cleared before stopPlayback(), so the STOPPED broadcast sent
     * through setState() no longer carries KEY_TIMER.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            log(Log.VERBOSE, "Timer: stop");
            timerEnd = 0;
            stopPlayback();
            stopForegroundNotification();
        }
    };

    /**
     * Drops any pending timer and broadcasts ACTION_TIMER with 0, meaning no timer.
     */
    private void cancelTimer() {
        timerHandler.removeCallbacks(timerRunnable);
        timerEnd = 0;
        broadcastTimer();
    }

    /**
     * Rebuilds the alarm Bundle from SharedPreferences. It returns null when the flag is unset,
     * the station, hour or minute is missing, or a one-shot alarm's stored time has passed. A
     * repeating alarm is returned even if its time has passed, because scheduleAlarms() recomputes
     * the next time.
     */
    private static Bundle loadAlarm(SharedPreferences preferences) {
        if (!preferences.getBoolean(ACTION_ALARM, false)) {
            return null;
        }
        final Station station = Station.fromPreferences(preferences, KEY_STATION_PREFIX);
        final int hour = preferences.getInt(KEY_HOUR, -1);
        final int minute = preferences.getInt(KEY_MINUTE, -1);
        if (station == null || hour < 0 || minute < 0) {
            return null;
        }
        boolean[] dayOfWeek = null;
        String joinedDaysOfWeek = preferences.getString(KEY_DAY_OF_WEEK, null);
        if (!TextUtils.isEmpty(joinedDaysOfWeek)) {
            // Days are stored as comma-joined booleans whose index 0 is Sunday. For example,
            // "false,true,true,true,true,true,false" selects Monday to Friday. Any item other than
            // "true" parses as false.
            String[] items = joinedDaysOfWeek.split(",");
            dayOfWeek = new boolean[items.length];
            for (int i = 0; i < items.length; i++) {
                dayOfWeek[i] = Boolean.parseBoolean(items[i]);
            }
        }
        // A missing time reads as 0. A one-shot alarm without a stored time therefore counts as
        // past and is dropped.
        final long time = preferences.getLong(KEY_TIME, 0);
        if (time < System.currentTimeMillis() && dayOfWeek == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        station.writeToBundle(bundle, KEY_STATION_PREFIX);
        bundle.putInt(KEY_STATION_ID, station.id);
        bundle.putInt(KEY_HOUR, hour);
        bundle.putInt(KEY_MINUTE, minute);
        bundle.putBooleanArray(KEY_DAY_OF_WEEK, dayOfWeek);
        bundle.putLong(KEY_TIME, time);
        return bundle;
    }

    /**
     * Full teardown: it stops playback, releases media buttons, removes the notification and stops
     * the service. ACTION_STOP, a toggle on the playing station and onDestroy() all call it.
     */
    private void shutdown() {
        stopPlayback();
        unregisterMediaSession();
        removeNotification();
        stopSelf();
    }

    /**
     * Asks the service to broadcast its current state. rescheduleAlarms() also sends an
     * ACTION_ALARM broadcast describing the stored alarm. Starting the service this way creates it
     * if it is not running.
     */
    public static void requestState(Context context) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_STATE);
        context.startService(intent);
        rescheduleAlarms(context);
    }

    public static void sendSeek(Context context, int seekTo) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_SEEK);
        intent.putExtra(KEY_POSITION, seekTo);
        context.startService(intent);
    }

    /**
     * Computes the next firing time and arms the exact wake-up alarm. It also arms the daily
     * repeat or cancels any repeat, persists the alarm, enables AlarmReceiver and broadcasts the
     * result locally. A missing station, hour or minute returns without doing anything.
     */
    public static void scheduleAlarms(Context context, Bundle bundle) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        final Station station = Station.fromBundle(bundle, KEY_STATION_PREFIX);
        int hour = bundle.getInt(KEY_HOUR, -1);
        int minute = bundle.getInt(KEY_MINUTE, -1);
        if (station == null || hour < 0 || minute < 0) {
            return;
        }
        boolean[] dayOfWeek = bundle.getBooleanArray(KEY_DAY_OF_WEEK);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The 5-second margin moves a time that is now or nearly now to tomorrow. For example,
        // with an alarm at 07:30 and the time now 08:00, the candidate becomes tomorrow at 07:30.
        if (calendar.getTimeInMillis() < System.currentTimeMillis() + 5_000) {
            // schedule next day
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (dayOfWeek != null) {
            // Advances day by day until an enabled weekday is reached, with index DAY_OF_WEEK - 1
            // so that 0 is Sunday. Example: the candidate is Thursday and only Sunday is enabled;
            // Thursday, Friday and Saturday each add a day, and Sunday breaks the loop. Days
            // beyond a short array count as disabled. If no day is enabled, the loop stops after
            // seven additions.
            for (int i = 0; i < 7; i++) {
                int d = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if (dayOfWeek.length > d && dayOfWeek[d]) {
                    break;
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        final long alarmTime = calendar.getTimeInMillis();

        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm z (EEE)", Locale.getDefault());
        final Date date = new Date(alarmTime);
        log(Log.VERBOSE, "Schedule: #" + station.id + (dayOfWeek != null ? " repeat" : " once") + " at " + fmt.format(date));

        // Writes the computed time back into the Bundle. It then travels with the pending intent
        // and into preferences, where loadAlarm() uses it to drop a one-shot alarm that has
        // passed.
        bundle.putLong(KEY_TIME, alarmTime);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_ALARM);
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT always resolves to the same PendingIntent.
        // Scheduling again therefore replaces the previous alarm and its extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat on, set() may be deferred, so setExact() is used there to fire at the chosen
        // minute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pi);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
        }

        // For repeating alarms, a non-waking daily ACTION_ALARM_SCHEDULE broadcast carries the
        // same Bundle to AlarmReceiver. For one-shot alarms, any such repeat already armed is
        // cancelled.
        Intent repeatIntent = new Intent(context, AlarmReceiver.class);
        repeatIntent.setAction(ACTION_ALARM_SCHEDULE);
        if (dayOfWeek != null) {
            repeatIntent.putExtras(bundle);
            // reschedule alarm in 24 hrs
            alarmManager.setInexactRepeating(AlarmManager.RTC, alarmTime, AlarmManager.INTERVAL_DAY,
                    PendingIntent.getBroadcast(context, 0, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the cancel
            // runs only for a repeat that was actually armed.
            if (PendingIntent.getBroadcast(context, 0, repeatIntent, PendingIntent.FLAG_NO_CREATE) != null) {
                log(Log.VERBOSE, "cancelAlarms: canceled: " + ACTION_ALARM_SCHEDULE);
                alarmManager.cancel(PendingIntent.getBroadcast(context, 0, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // Persists the Bundle, including the new KEY_TIME, so that onBoot() and rescheduleAlarms()
        // can rebuild it later.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        saveAlarm(preferences, bundle);
        enableBootReceiver(context, true);
        Intent broadcast = new Intent(ACTION_ALARM);
        broadcast.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    public static void sendQuality(Context context, String quality) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_QUALITY);
        intent.putExtra(KEY_QUALITY, quality);
        context.startService(intent);
    }

    /**
     * Starts the given station, or shuts the service down when that station is already playing,
     * loading or paused (see togglePlayStation()).
     */
    public static void sendStartStop(Context context, Station station) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_PLAY_STOP);
        intent.putExtra(KEY_STATION, station);
        context.startService(intent);
    }

    /**
     * Switches the AlarmReceiver component on or off. DONT_KILL_APP keeps the running process
     * alive across the change.
     */
    private static void enableBootReceiver(Context context, boolean enable) {
        log(Log.VERBOSE, "_enableBootReceiver: " + enable);
        final ComponentName component = new ComponentName(context, AlarmReceiver.class);
        context.getPackageManager()
                .setComponentEnabledSetting(component,
                        enable
                                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
    }

    /**
     * A null Bundle removes only the ACTION_ALARM flag. The other keys stay, but loadAlarm()
     * ignores them once the flag is gone. A Bundle without a readable station returns before
     * apply(), so nothing is written. Days are joined as text; for example, [true, false] becomes
     * "true,false".
     */
    private static void saveAlarm(SharedPreferences preferences, Bundle bundle) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (bundle == null) {
            editor.remove(ACTION_ALARM);
        } else {
            final Station station = Station.fromBundle(bundle, KEY_STATION_PREFIX);
            if (station == null) {
                return;
            }
            editor.putBoolean(ACTION_ALARM, true);
            station.writeToPreferences(editor, KEY_STATION_PREFIX);
            editor.putInt(KEY_HOUR, bundle.getInt(KEY_HOUR, -1));
            editor.putInt(KEY_MINUTE, bundle.getInt(KEY_MINUTE, -1));
            boolean[] dayOfWeek = bundle.getBooleanArray(KEY_DAY_OF_WEEK);
            if (dayOfWeek != null) {
                String[] items = new String[dayOfWeek.length];
                for (int i = 0; i < dayOfWeek.length; i++) {
                    items[i] = String.valueOf(dayOfWeek[i]);
                }
                editor.putString(KEY_DAY_OF_WEEK, TextUtils.join(",", items));
            } else {
                editor.remove(KEY_DAY_OF_WEEK);
            }
            editor.putLong(KEY_TIME, bundle.getLong(KEY_TIME, 0));
        }
        editor.apply();
    }

    /**
     * Decides whether a delivered alarm should play now. It checks today's weekday against the day
     * list, then compares the current time with today's hour:minute. It plays only within the
     * window from 60 s early to 15 minutes late. Anything else is only logged.
     */
    private void onAlarm(Bundle bundle) {
        final Station station = Station.fromBundle(bundle, KEY_STATION_PREFIX);
        int hour = bundle.getInt(KEY_HOUR, -1);
        int minute = bundle.getInt(KEY_MINUTE, -1);
        boolean[] dayOfWeek = bundle.getBooleanArray(KEY_DAY_OF_WEEK);
        String error = null;
        if (station == null || hour < 0 || minute < 0) {
            error = "_alarm: station = null or hour/minute < 0";
        } else {
            Calendar calendar = Calendar.getInstance();
            int d = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (dayOfWeek != null && !(dayOfWeek.length > d && dayOfWeek[d])) {
                error = "_alarm: skipped: day of week mismatch: " + Arrays.toString(dayOfWeek);
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // delta is the current time minus the alarm time. Example for an alarm at 07:30:
                // at 07:31:10 the delta is 70 000 ms, which is in the window, so it plays. At
                // 07:50 the delta is 1 200 000 ms, more than 15 minutes late, so it is skipped. At
                // 07:28 the delta is -120 000 ms, too soon, so it is skipped.
                final long delta = System.currentTimeMillis() - calendar.getTimeInMillis();
                if (delta > 15 * DateUtils.MINUTE_IN_MILLIS) {
                    // too late
                } else if (delta < -60_000) {
                    // too soon
                } else {
                    log(Log.VERBOSE, "_alarm: _startPlay " + station.id + "; delta " + delta / DateUtils.SECOND_IN_MILLIS);
                    // While this stays true, a playback error in onError() falls back to the
                    // system alarm tone. It is set before playStation(), which keeps it through
                    // its own stopPlayback(), so an error met at once falls back too. It is
                    // cleared by onPlaying(), stopPlayback(), media buttons and every user
                    // command in onStartCommand().
                    alarmTriggered = true;
                    playStation(station);
                    startForegroundNotification();
                    // Raises the music stream to at least 70% of its maximum, using integer math.
                    // With a maximum of 15, 15 * 70 / 100 = 10. A louder current volume is left as
                    // it is. Devices with fixed volume on Lollipop and later are skipped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !audioManager.isVolumeFixed()) {
                        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 70 / 100;
                        if (volume > audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        }
                    }
                    // A one-shot alarm has now fired, so the AlarmReceiver component is switched
                    // off. Repeating alarms keep it enabled.
                    if (dayOfWeek == null) {
                        enableBootReceiver(this, false);
                    }
                }
            }
        }
        if (error != null) {
            log(Log.VERBOSE, error);
        }
    }

    /**
     * While playing or loading, it restarts the stream so the new quality reaches the URL.
     * Otherwise it only stores the quality on the current station for the next start. With no
     * station, the call is ignored.
     */
    private void applyQuality(String quality) {
        if (isActive(false)) {
            station.quality = quality;
            playStation(station);
        } else if (station != null) {
            station.quality = quality;
        }
    }

    /**
     * Every transition resets retryCount and broadcasts the new state. The log line dereferences
     * station, so station must be non-null when this is called.
     */
    private void setState(PlayerState state) {
        log(Log.VERBOSE, "_setState: #" + station.id + ": " + state);
        retryCount = 0;
        this.state = state;
        broadcastState();
    }

    /**
     * Replaces any current playback with the given station. It builds the stream URL, creates an
     * ExoPlayerImpl and requests focus, then marks LOADING, takes the locks, registers media
     * buttons and starts loading. The listener is set and LOADING is broadcast before load(), so
     * the player's callbacks follow that broadcast.
     */
    private void playStation(Station station) {
        // stopPlayback() clears alarmTriggered; a station that an alarm starts keeps it.
        final boolean alarm = alarmTriggered;
        stopPlayback();
        alarmTriggered = alarm;
        String streamUrl = station.streamUrl;
        // An empty stream URL returns after stopPlayback(), leaving the previous station in place.
        if (TextUtils.isEmpty(streamUrl)) {
            return;
        }
        quality = null;
        if (streamUrl.contains("?")) {
            quality = station.quality != null ? station.quality : qualityForNetwork();
            if (quality != null) {
                streamUrl += "&quality=" + quality;
            }
        }
        // The track title is cleared only when switching to a different station id. Restarting the
        // same station keeps the last known title.
        if (this.station != null && this.station.id != station.id) {
            trackTitle = null;
        }
        this.station = station;
        switch (station.streamType) {
            // Stream types 3 and 4 go straight to onError(). That leaves the station in ERROR and
            // starts the alarm tone if an alarm started this playback.
            case 3:
            case 4:
                onError();
                break;
            case 5:
            case 2:
            case 1:
            default: {
                ExoPlayerImpl exoPlayer = new ExoPlayerImpl(this);
                if (!TextUtils.isEmpty(DEFAULT_USER_AGENT)) {
                    exoPlayer.setUserAgent(DEFAULT_USER_AGENT);
                }
                // Type 5 is played as HLS. Types 1, 2 and any unlisted type use the player's
                // default handling.
                if (station.streamType == 5) {
                    exoPlayer.setStreamType(ExoPlayerImpl.StreamType.HLS);
                }

                player = exoPlayer;

                // If focus is refused, onError() sets ERROR before any lock is taken or any
                // listener is attached.
                if (!requestFocus()) {
                    onError();
                    break;
                }
                player.setListener(this);
                setState(PlayerState.LOADING);
                acquireWakeLock();
                acquireWifiLock();
                registerMediaSession();
                player.load(streamUrl);

                break;
            }
        }
    }

    /**
     * Acts only while media buttons are registered, and only on key-down events that are not
     * cancelled. The play, pause, play/pause and headset hook keys all toggle through
     * resumePlayback(). Stop stops and leaves foreground. It returns true when the key was
     * consumed, so the MediaSession callback skips its default handling.
     */
    private boolean handleMediaButton(Intent intent) {
        if (!mediaButtonRegistered) {
            return false;
        }
        final String action = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            return false;
        }
        log(Log.VERBOSE, "_onMediaButton: " + intent.toString());
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (event.isCanceled()) {
            return false;
        }

        log(Log.VERBOSE, event.toString());
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                alarmTriggered = false;
                resumePlayback();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stopPlayback();
                stopForegroundNotification();
                return true;
            default:
                return false;
        }
    }

    /**
     * Active means a station is set and the state is PLAYING or LOADING. When includingPaused is
     * true, PAUSED also counts.
     */
    private boolean isActive(boolean includingPaused) {
        return station != null && (state == PlayerState.PLAYING || state == PlayerState.LOADING ||
                (includingPaused && state == PlayerState.PAUSED));
    }

    /**
     * Releases the player and any alarm tone, broadcasting STOPPED for each one present. It then
     * drops polling, locks and focus and zeroes the progress values. It clears alarmTriggered,
     * which is why playStation() saves and restores that flag around this call. The station,
     * notification and media session are kept.
     */
    private void stopPlayback() {
        alarmTriggered = false;
        if (player != null) {
            player.release();
            player.setListener(null);
            player = null;
            setState(PlayerState.STOPPED);
        }
        if (alarmTone != null) {
            alarmTone.stop();
            alarmTone = null;
            setState(PlayerState.STOPPED);
        }
        stopPolling();
        releaseWifiLock();
        releaseWakeLock();
        abandonFocus();
        position = 0;
        duration = 0;
        updateTime = 0;
    }

    /**
     * Ignored unless playing, loading or paused with a live player.
     */
    private void seekPlayer(int seekTo) {
        if (isActive(true) && player != null) {
            player.seekTo(seekTo);
        }
    }

    /**
     * The title is applied only if it belongs to the current station. It is then broadcast as
     * ACTION_TITLE and the notification is refreshed. A null title makes stateText() fall back to
     * the station's own title. A mismatched id clears trackTitle.
     */
    private void setTrackInfo(int stationId, String title) {
        log(Log.VERBOSE, "_setTrackInfo: station #" + stationId + ": " + title);
        if (station.id == stationId) {
            trackTitle = title;
            Intent intent = new Intent(ACTION_TITLE);
            intent.putExtra(KEY_STATION_ID, station.id);
            intent.putExtra(KEY_TITLE, title);
            broadcastManager.sendBroadcast(intent);
            updateNotification();
        } else {
            trackTitle = null;
        }
    }

    /**
     * Outgoing ACTION_SEEK broadcast carrying position, duration and the wall-clock send time.
     * Nothing is sent before a station is set.
     */
    private void broadcastProgress(long position, long duration) {
        if (station == null) {
            return;
        }
        Intent intent = new Intent(ACTION_SEEK);
        intent.putExtra(KEY_STATION_ID, station.id);
        intent.putExtra(KEY_STATE, state.status);
        intent.putExtra(KEY_TIME, System.currentTimeMillis());
        intent.putExtra(KEY_POSITION, position);
        intent.putExtra(KEY_DURATION, duration);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * One link in a chain of title fetches for a single station. The service is held through a
     * WeakReference, so a task in flight does not keep the service reachable. An AsyncTask
     * executes only once, so each continuation or retry runs as a copy() of this task. The copy
     * keeps lastUpdated and failureCount.
     */
    private static class PollingTask extends CompatAsyncTask<URL, Void, Bundle> {
        private final WeakReference<PlayerService> serviceRef;
        private final Station station;
        private long lastUpdated;
        private int failureCount = 0;

        public PollingTask(PlayerService service, Station station, long lastUpdated) {
            serviceRef = new WeakReference<>(service);
            this.station = station;
            this.lastUpdated = lastUpdated;
        }

        @Override
        protected Bundle doInBackground(URL... urls) {
            return fetchInfo(urls);
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            onResult(bundle);
        }

        /**
         * Runs on the background thread. A non-200 response returns Bundle.EMPTY, and an
         * IOException or NumberFormatException returns null; onResult() treats both as a failure.
         * Redirects are not followed, so a 3xx response is also a failure. The read timeout is 300
         * 000 ms. The reader is closed in the inner finally and the connection is disconnected in
         * the outer one.
         */
        protected Bundle fetchInfo(URL... urls) {
            URL url = urls[0];
            log(Log.VERBOSE, "PollingTask.doInBackground: " + url.toString());
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10_000);
                urlConnection.setReadTimeout(5 * (int) DateUtils.MINUTE_IN_MILLIS);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    log(Log.WARN, responseCode + " " + urlConnection.getResponseMessage());
                    return Bundle.EMPTY;
                }
                InputStream inputStream = urlConnection.getInputStream();
                final BufferedInputStream stream = new BufferedInputStream(inputStream);
                final InfoReader reader = new InfoReader(new InputStreamReader(stream, "UTF-8"));
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    final TrackInfoParser parser = new TrackInfoParser();
                    return parser.parse(reader);
                } finally {
                    reader.close();
                }
            } catch (IOException ex) {
                log(Log.VERBOSE, "PollingTask.doInBackground: IOException");
                Log.w(_log_tag, ex);
                return null;
            } catch (NumberFormatException ex) {
                log(Log.VERBOSE, "PollingTask.doInBackground: NumberFormatException");
                Log.w(_log_tag, ex);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        /**
         * Continues the chain with the same station, lastUpdated and failureCount. It returns null
         * once the service has been collected.
         */
        public PollingTask copy() {
            final PlayerService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            final PollingTask pollingTask = new PollingTask(service, station, lastUpdated);
            pollingTask.failureCount = failureCount;
            return pollingTask;
        }

        /**
         * Runs on the main thread after each fetch. A stale task drops its result. On failure,
         * while failureCount is 0 to 4 before incrementing, a retry is posted 20 s later, which
         * allows five retries. The sixth consecutive failure clears the title and ends the chain.
         * A success resets the count, ignores data for another station, publishes the title, and
         * continues only while "updated" is positive, which then becomes the next l parameter.
         */
        protected void onResult(Bundle bundle) {
            super.onPostExecute(bundle);
            if (!isStillCurrent()) {
                return;
            }
            final PlayerService service = serviceRef.get();
            if (bundle == null || bundle.isEmpty()) {
                if (failureCount++ < 5) {
                    service.retryHandler.postDelayed(service.retryRunnable, 20_000);
                } else {
                    service.setTrackInfo(station.id, null);
                }
                return;
            }
            failureCount = 0;
            if (bundle.getInt("stationId") != station.id) {
                return;
            }
            final String title = bundle.getString("title");
            service.setTrackInfo(station.id, title);
            lastUpdated = bundle.getLong("updated");
            if (lastUpdated > 0) {
                PollingTask copy = service.pollingTask.copy();
                if (copy != null) {
                    service.pollingTask = copy;
                    copy.startFetch();
                }
            }
        }

        /**
         * The result matters only while the service is alive, still on this station id, and
         * playing or loading.
         */
        public boolean isStillCurrent() {
            PlayerService service = serviceRef.get();
            return service != null && station.id == service.station.id && service.isActive(false);
        }

        /**
         * Builds the info URL with the last update value. The first fetch of a chain sends "?l=0".
         * It returns null when the task is stale or the URL is malformed.
         */
        public AsyncTask<URL, Void, Bundle> startFetch() {
            if (!isStillCurrent()) {
                return null;
            }
            try {
                final URL pollingUrl = new URL(station.infoUrl + "?l=" + lastUpdated);
                return executeCompat(pollingUrl);
            } catch (MalformedURLException ex) {
                Crashlytics.log(Log.WARN, _log_tag, ex.toString());
            }
            return null;
        }
    }

    /**
     * Restarts the fetch only after the current task has FINISHED, so a request still in flight is
     * not duplicated. The copy carries the failure count forward.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (pollingTask != null && pollingTask.getStatus() == AsyncTask.Status.FINISHED) {
                pollingTask = pollingTask.copy();
                pollingTask.startFetch();
            }
        }
    };

    /**
     * Runs once per playback. It starts the keep-alive loop, cancels any leftover retry or task,
     * and starts a fresh chain with lastUpdated 0 when the station has an info URL. pollingActive
     * becomes true even without an info URL, so later PLAYING callbacks skip this.
     */
    private void startPolling() {
        if (pollingActive) {
            return;
        }
        keepAliveRunnable.run();
        retryHandler.removeCallbacks(retryRunnable);
        if (pollingTask != null) {
            pollingTask.cancel(true);
            pollingTask = null;
        }
        if (!TextUtils.isEmpty(station.infoUrl)) {
            pollingTask = new PollingTask(this, station, 0);
            pollingTask.startFetch();
        }
        pollingActive = true;
    }

    /**
     * Cancels the keep-alive loop, pending retries and the running task. The next startPolling()
     * therefore begins a new chain.
     */
    private void stopPolling() {
        keepAliveHandler.removeCallbacks(keepAliveRunnable);
        retryHandler.removeCallbacks(retryRunnable);
        if (pollingTask != null) {
            pollingTask.cancel(true);
            pollingTask = null;
        }
        pollingActive = false;
    }

    /**
     * Replaces any pending timer and records its wall-clock end. The product seconds * 1000 is
     * computed in int, so delays come out right for values up to 2 147 483 seconds. Example: 1800
     * gives 1 800 000 ms, and timerEnd becomes now + 30 minutes.
     */
    private void scheduleTimer(int seconds) {
        timerHandler.removeCallbacks(timerRunnable);
        final long delay = seconds * 1000;
        timerHandler.postDelayed(timerRunnable, delay);
        timerEnd = System.currentTimeMillis() + delay;
        broadcastTimer();
    }

    /**
     * The Wi-Fi lock exists only if Wi-Fi was the active network in onCreate(). Both locks are not
     * reference counted, so any number of acquires is undone by one release.
     */
    private void acquireWifiLock() {
        if (wifiLock != null) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * On Android O and later, it builds an AudioFocusRequest and keeps it in focusRequest so
     * abandonFocus() can release the same request. Older versions use the listener form. In every
     * case it clears resumeOnFocusGain and returns whether focus was granted.
     */
    private boolean requestFocus() {
        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        if (!result) {
            log(Log.INFO, "requestAudioFocus: error");
        }
        resumeOnFocusGain = false;
        return result;
    }

    /**
     * On Android O and later, a null focusRequest means focus was never requested, so nothing is
     * abandoned.
     */
    private void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(this);
        }
        resumeOnFocusGain = false;
    }

    /**
     * On Lollipop and later, it creates an active MediaSession whose button events go to
     * handleMediaButton() first. Older versions register the MediaButtonReceiver component with
     * AudioManager. Only shutdown() undoes this.
     */
    private void registerMediaSession() {
        if (mediaButtonRegistered) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession = new MediaSession(this, PlayerService.class.getName());
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    return handleMediaButton(mediaButtonIntent) || super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setActive(true);
        } else {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }
        mediaButtonRegistered = true;
    }

    private void unregisterMediaSession() {
        if (!mediaButtonRegistered) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.release();
            mediaSession = null;
        } else {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }
        mediaButtonRegistered = false;
    }

    /**
     * Reaching PLAYING means the stream works, so alarmTriggered is cleared and a later error will
     * not sound the alarm tone.
     */
    private void onPlaying() {
        alarmTriggered = false;
        startPolling();
        setState(PlayerState.PLAYING);
        startForegroundNotification();
    }

    /**
     * Releases polling, locks and focus but keeps the player object. It broadcasts ERROR and
     * leaves foreground with the notification still shown. If an alarm started this playback,
     * startAlarmTone() then replaces the stream.
     */
    private void onError() {
        stopPolling();
        releaseWifiLock();
        releaseWakeLock();
        abandonFocus();
        setState(PlayerState.ERROR);
        stopForegroundNotification();
        if (alarmTriggered) {
            startAlarmTone();
        }
    }

    /**
     * Same teardown as onError(), without the alarm fallback, ending in ENDED.
     */
    private void onEnded() {
        stopPolling();
        releaseWifiLock();
        releaseWakeLock();
        abandonFocus();
        setState(PlayerState.ENDED);
        stopForegroundNotification();
    }

    /**
     * Unlike onError() and onEnded(), this keeps audio focus.
     */
    private void onPaused() {
        stopPolling();
        releaseWifiLock();
        releaseWakeLock();
        setState(PlayerState.PAUSED);
        stopForegroundNotification();
    }

    /**
     * Same as onPaused() but ends in STOPPED. Audio focus is also kept here.
     */
    private void onStopped() {
        stopPolling();
        releaseWifiLock();
        releaseWakeLock();
        setState(PlayerState.STOPPED);
        stopForegroundNotification();
    }

    /**
     * Outgoing ACTION_STATE broadcast. Position data is included only when duration > 0, the timer
     * only when one is set, and the podcast id only when positive. Nothing is sent before a
     * station is set.
     */
    private void broadcastState() {
        if (station == null) {
            return;
        }
        Intent intent = new Intent(ACTION_STATE);
        intent.putExtra(KEY_STATION_ID, station.id);
        intent.putExtra(KEY_STATE, state.status);
        intent.putExtra(KEY_QUALITY, quality);
        if (station.podcastId > 0) {
            intent.putExtra(KEY_PODCAST_ID, station.podcastId);
        }
        if (duration > 0) {
            intent.putExtra(KEY_TIME, updateTime);
            intent.putExtra(KEY_POSITION, position);
            intent.putExtra(KEY_DURATION, duration);
        }
        if (timerEnd > 0) {
            intent.putExtra(KEY_TIMER, timerEnd);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A timerEnd of 0 tells receivers that no timer is set.
     */
    private void broadcastTimer() {
        Intent intent = new Intent(ACTION_TIMER);
        intent.putExtra(KEY_TIMER, timerEnd);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Low importance channel, created on each onCreate() on Android O and later.
     */
    private void createChannel() {
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
        final NotificationManager systemService = getSystemService(NotificationManager.class);
        if (systemService != null) {
            systemService.createNotificationChannel(channel);
        }
    }

    /**
     * Re-posts the notification for the current state. Any RuntimeException from building or
     * posting it is logged rather than thrown.
     */
    private void updateNotification() {
        try {
            Notification notification = buildNotification(station);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (RuntimeException ex) {
            Crashlytics.log(Log.WARN, _log_tag, ex.toString());
        }
    }

    /**
     * The first call promotes the service to the foreground. Later calls only re-post the
     * notification.
     */
    private void startForegroundNotification() {
        if (!inForeground) {
            inForeground = true;
            startForeground(NOTIFICATION_ID, buildNotification(station));
        } else {
            updateNotification();
        }
    }

    /**
     * stopForeground(false) leaves the notification visible. It is then re-posted, so its buttons
     * and text match the new state.
     */
    private void stopForegroundNotification() {
        if (inForeground) {
            inForeground = false;
            stopForeground(false);
        }
        updateNotification();
    }

    /**
     * While in the foreground, the notification is removed along with foreground status. Otherwise
     * it is cancelled by id.
     */
    private void removeNotification() {
        if (inForeground) {
            inForeground = false;
            stopForeground(true);
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Builds a media-style notification with two actions shown in compact view: play/pause/stop
     * first, then close. While active it is ongoing and carries FLAG_NO_CLEAR, so it cannot be
     * swiped away. Once stopped, it gains a cancel button and can be dismissed. Dismissing it or
     * pressing close sends ACTION_STOP.
     */
    private Notification buildNotification(Station station) {
        boolean isPlaying = isActive(false);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_app);
        builder.setSubText(getResources().getString(R.string.APP_NAME));
        builder.setOngoing(isPlaying);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setContentTitle(station.name);

        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.putExtra(KEY_STATION_ID, station.id);
        mainActivity.putExtra(KEY_NAME, station.name);
        mainActivity.putExtra(KEY_STREAM_URL, station.streamUrl);
        if (!TextUtils.isEmpty(station.title)) {
            mainActivity.putExtra(KEY_TITLE, station.title);
        }
        if (station.podcastId > 0) {
            mainActivity.putExtra(KEY_PODCAST_ID, station.podcastId);
        }
        // FLAG_CANCEL_CURRENT replaces an earlier content intent, so the activity receives the
        // current station's extras.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, mainActivity, PendingIntent.FLAG_CANCEL_CURRENT));

        String info = stateText(station.id);
        if (!TextUtils.isEmpty(info)) {
            builder.setContentText(info);
        }

        int playIntentIcon;
        String playIntentTitle;
        // The main button sends ACTION_PLAY_PAUSE with no station, which onStartCommand() routes
        // to resumePlayback().
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(ACTION_PLAY_PAUSE);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // While active, seekable media (duration > 0) shows pause and a live stream shows stop.
        // When not active, play is shown.
        if (isPlaying) {
            if (duration > 0) {
                playIntentIcon = android.R.drawable.ic_media_pause;
                playIntentTitle = getResources().getString(R.string.pausePlay);
            } else {
                playIntentIcon = R.drawable.ic_stop_notifocation;
                playIntentTitle = getResources().getString(R.string.stopPlay);
            }
        } else {
            playIntentIcon = android.R.drawable.ic_media_play;
            playIntentTitle = getResources().getString(R.string.startPlay);
        }
        builder.addAction(playIntentIcon,
                playIntentTitle,
                playPendingIntent);

        Intent closeIntent = new Intent(this, PlayerService.class);
        closeIntent.setAction(ACTION_STOP);
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, 0);
        builder.addAction(R.drawable.ic_close_notifocation, getResources().getString(R.string.closePlay), closePendingIntent);

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification));

        final android.support.v4.media.app.NotificationCompat.MediaStyle style =
                new android.support.v4.media.app.NotificationCompat.MediaStyle();
        style.setShowActionsInCompactView(0, 1);

        if (!isPlaying) {
            style.setShowCancelButton(true);
            style.setCancelButtonIntent(closePendingIntent);
        }

        builder.setStyle(style);

        builder.setDeleteIntent(closePendingIntent);

        // The chronometer base is the moment playback would have been at position 0. For example,
        // with updateTime 100 000 and position 30 000, the base is 70 000, so it reads 0:30 at 100
        // 000.
        if (state == PlayerState.PLAYING && duration > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setUsesChronometer(true);
            builder.setWhen(updateTime - position);
            builder.setShowWhen(true);
        } else {
            builder.setWhen(0L);
            builder.setShowWhen(false);
        }

        final Notification notification = builder.build();
        if (isPlaying) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }

    /**
     * Text for the current station's state only; any other id gets null. PLAYING prefers the track
     * title, then the station title, then a generic label. LOADING shows the retry count once one
     * is reported. An IndexOutOfBoundsException during the lookup yields null, leaving no content
     * text.
     */
    private String stateText(int stationId) {
        if (stationId != station.id) {
            return null;
        }
        try {
            switch (state) {
                case PLAYING:
                    if (!TextUtils.isEmpty(trackTitle)) {
                        return trackTitle;
                    }
                    if (!TextUtils.isEmpty(station.title)) {
                        return station.title;
                    }
                    return getResources().getString(R.string.statePlaying);
                case ENDED:
                    return getResources().getString(R.string.stateStopped);
                case LOADING:
                    if (retryCount > 0) {
                        return getResources().getString(R.string.stateRetry, retryCount);
                    }
                    return getResources().getString(R.string.stateLoading);
                case PAUSED:
                    return getResources().getString(R.string.statePaused);
                case STOPPED:
                    return getResources().getString(R.string.stateStopped);
                case ERROR:
                    return getResources().getString(R.string.stateError);
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
        return null;
    }

    @Override
    public void onRetry(int count) {
        scheduleRetry(count);
    }

    /**
     * Progress refreshes the notification only while PLAYING, which keeps the chronometer base in
     * line with the reported position.
     */
    @Override
    public void onProgress(long position, long duration) {
        this.position = position;
        this.duration = duration;
        this.updateTime = System.currentTimeMillis();
        broadcastProgress(position, duration);
        if (state == PlayerState.PLAYING) {
            updateNotification();
        }
    }

    /**
     * Position and timing are stored before dispatch, so the broadcasts and notification built by
     * each handler use the fresh values. LOADING updates the notification without changing
     * foreground status.
     */
    @Override
    public void onStateChanged(AudioPlayer.PlayerState playerState, long position, long duration) {
        this.position = position;
        this.duration = duration;
        this.updateTime = System.currentTimeMillis();
        switch (playerState) {
            case PLAYING:
                onPlaying();
                break;
            case PAUSED:
                onPaused();
                break;
            case LOADING:
                setState(PlayerState.LOADING);
                updateNotification();
                break;
            case ENDED:
                onEnded();
                break;
            case ERROR:
                onError();
                break;
            case STOPPED:
                onStopped();
                break;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        handleFocusChange(focusChange);
    }

    /**
     * stopPlayback() runs first, releasing the failed player and clearing alarmTriggered, so a
     * later error cannot start the tone again. The default alarm ringtone plays under a 60-second
     * sleep timer, and the state is marked PLAYING. With no default alarm URI or ringtone, it
     * stays silent.
     */
    private void startAlarmTone() {
        log(Log.VERBOSE, "_startAlarmTone()");
        stopPlayback();
        if (station == null) {
            return;
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            return;
        }
        alarmTone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        if (alarmTone != null) {
            log(Log.VERBOSE, "_startAlarmTone(): play");
            alarmTone.play();
            scheduleTimer(60);
            // player stays null here. A later play/pause therefore takes resumePlayback()'s player
            // == null branch, which restarts the stream through playStation() and stops the tone.
            setState(PlayerState.PLAYING);
            updateNotification();
        }
    }

    /**
     * Reconnect attempts count only while LOADING. They are broadcast as ACTION_RETRY and appear
     * in the notification through stateText(). In any other state the count is reset to 0.
     */
    private void scheduleRetry(int count) {
        if (state == PlayerState.LOADING) {
            retryCount = count;
            Intent intent = new Intent(ACTION_RETRY);
            intent.putExtra(KEY_STATION_ID, station.id);
            intent.putExtra(KEY_COUNT, count);
            broadcastManager.sendBroadcast(intent);
        } else {
            retryCount = 0;
        }
        updateNotification();
    }

    /**
     * Reconciles the armed alarm with the stored one. If both exist, it broadcasts ACTION_ALARM
     * with the stored Bundle. If only the PendingIntent exists, it cancels everything, and
     * cancelAlarms() sends its own broadcast. If only stored data exists, it clears the flag.
     * Whenever either is missing, it broadcasts ACTION_ALARM with no extras.
     */
    private static void rescheduleAlarms(Context context) {
        Intent existing = new Intent(context, AlarmReceiver.class);
        existing.setAction(ACTION_ALARM);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, existing, PendingIntent.FLAG_NO_CREATE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Bundle bundle = loadAlarm(preferences);

        Intent intent = new Intent(ACTION_ALARM);

        if (pendingIntent == null || bundle == null) {
            if (pendingIntent != null) {
                cancelAlarms(context);
                return;
            } else if (bundle != null) {
                saveAlarm(preferences, null);
            }
        } else {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Cancels the exact alarm and the daily repeat where each exists. It then clears the stored
     * flag, switches off AlarmReceiver and broadcasts ACTION_ALARM with no extras.
     */
    public static void cancelAlarms(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        log(Log.VERBOSE, "cancelAlarms");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_ALARM);
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            log(Log.VERBOSE, "cancelAlarms: canceled: " + ACTION_ALARM);
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Intent repeatIntent = new Intent(context, AlarmReceiver.class);
        repeatIntent.setAction(ACTION_ALARM_SCHEDULE);
        if (PendingIntent.getBroadcast(context, 0, repeatIntent, PendingIntent.FLAG_NO_CREATE) != null) {
            log(Log.VERBOSE, "cancelAlarms: canceled: " + ACTION_ALARM_SCHEDULE);
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        saveAlarm(preferences, null);
        enableBootReceiver(context, false);
        Intent broadcast = new Intent(ACTION_ALARM);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * AlarmManager alarms do not survive a reboot, so the stored alarm is rebuilt and scheduled
     * again with a freshly computed time. If no valid alarm is stored, the receiver is switched
     * off instead.
     */
    public static void onBoot(Context context) {
        log(Log.VERBOSE, "onBoot");
        Bundle bundle = loadAlarm(PreferenceManager.getDefaultSharedPreferences(context));
        if (bundle == null) {
            enableBootReceiver(context, false);
            return;
        }
        scheduleAlarms(context, bundle);
    }

    /**
     * A value of zero or less cancels the timer.
     */
    public static void sendTimer(Context context, int seconds) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_TIMER);
        intent.putExtra(KEY_SECONDS, seconds);
        context.startService(intent);
    }

    public static void sendPlayPause(Context context, Station station) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_PLAY_PAUSE);
        intent.putExtra(KEY_STATION, station);
        context.startService(intent);
    }

    /**
     * Starts the station only when nothing is playing or loading (see playIfIdle()).
     */
    public static void sendPlayNop(Context context, Station station) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_PLAY_NOP);
        intent.putExtra(KEY_STATION, station);
        context.startService(intent);
    }

    /**
     * When the same station is playing, loading or paused, the whole service shuts down. In any
     * other case, including the same station in ERROR, ENDED or STOPPED, playback starts fresh.
     */
    private void togglePlayStation(Station station) {
        if (isActive(true) && this.station.id == station.id) {
            shutdown();
        } else {
            playStation(station);
        }
    }

    /**
     * A different station, or none yet, starts fresh. The same station toggles through
     * resumePlayback().
     */
    private void toggleStation(Station station) {
        if (this.station == null || this.station.id != station.id) {
            playStation(station);
        } else {
            resumePlayback();
        }
    }

    /**
     * Toggle logic with four cases. With no station, nothing happens. With no player, or in
     * STOPPED, ERROR or ENDED, the stream restarts. While PLAYING or LOADING, the player stops and
     * focus is dropped. While PAUSED, focus is requested again, the locks are taken and play
     * resumes; a refused request ends in onError().
     */
    private void resumePlayback() {
        if (station == null) {
            return;
        }
        if (player == null || !isActive(true)) {
            playStation(station);
            return;
        }
        if (isActive(false)) {
            player.stop();
            abandonFocus();
            return;
        }
        if (!requestFocus()) {
            onError();
            return;
        }
        acquireWakeLock();
        acquireWifiLock();
        player.play();
    }

    /**
     * Does nothing while playing or loading. If the same station is paused, it resumes.
     */
    private void playIfIdle(Station station) {
        if (!isActive(false)) {
            toggleStation(station);
        }
    }

    /**
     * A permanent loss fully stops playback and leaves foreground. A transient loss stops the
     * player and remembers to resume. A duckable loss lowers the volume to 0.2. A gain restores
     * full volume and resumes only if a transient loss set the flag. Other codes are only logged.
     */
    private void handleFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS");
                stopPlayback();
                stopForegroundNotification();
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                if (isActive(false) && player != null) {
                    player.stop();
                    resumeOnFocusGain = true;
                }
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (isActive(false) && player != null) {
                    player.setVolume(0.2f);
                }
                return;
            case AudioManager.AUDIOFOCUS_GAIN:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN");
                if (player != null) {
                    player.setVolume(1.0f);
                    if (resumeOnFocusGain) {
                        acquireWakeLock();
                        acquireWifiLock();
                        player.play();
                    }
                }
                resumeOnFocusGain = false;
                return;
            default: {
                String unknown;
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        unknown = "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT";
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        unknown = "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                        unknown = "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                        break;
                    default:
                        unknown = "UNKNOWN AudioManager.AUDIOFOCUS_* " + focusChange;
                        break;
                }
                log(Log.VERBOSE, unknown);
                return;
            }
        }
    }

    /**
     * Binding is not supported. Clients drive the service with the static send helpers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the helpers, handlers and locks used by the rest of the service. The Wi-Fi lock is
     * created only when Wi-Fi is the active network at this moment, so a later switch to Wi-Fi
     * leaves it null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        notificationManager = NotificationManagerCompat.from(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        keepAliveHandler = new Handler();
        retryHandler = new Handler();
        timerHandler = new Handler();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);
        connectivityManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && activeNetworkInfo != null && activeNetworkInfo.isAvailable() &&
                    activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiLock = wm.createWifiLock(PlayerService.class.getName());
                wifiLock.setReferenceCounted(false);
            }
        }
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlayerService.class.getName());
            wakeLock.setReferenceCounted(false);
        }
        // Registered for the whole service lifetime and unregistered in onDestroy().
        registerReceiver(noisyReceiver, noisyFilter);
    }

    @Override
    public void onDestroy() {
        shutdown();
        // Runs after shutdown() so the final ACTION_TIMER broadcast reports no timer.
        cancelTimer();
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent, which the system passes when restarting a sticky service, returns the
        // base class result without further handling.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        final String action = intent.getAction();

        log(Log.VERBOSE, "onStartCommand: " + action);

        // An Intent without an action is ignored, but the service stays sticky.
        if (action == null) {
            return START_STICKY;
        }

        switch (action) {
            case ACTION_SEEK:
                seekPlayer(intent.getIntExtra(KEY_POSITION, 0));
                break;
            case ACTION_QUALITY:
                alarmTriggered = false;
                applyQuality(intent.getStringExtra(KEY_QUALITY));
                break;
            case ACTION_PLAY_STOP: {
                alarmTriggered = false;
                Station station = intent.getParcelableExtra(KEY_STATION);
                if (station != null) {
                    togglePlayStation(station);
                }
                break;
            }
            case ACTION_PLAY_NOP: {
                alarmTriggered = false;
                Station station = intent.getParcelableExtra(KEY_STATION);
                if (station != null) {
                    playIfIdle(station);
                }
                break;
            }
            case ACTION_PLAY_PAUSE: {
                alarmTriggered = false;
                Station station = intent.getParcelableExtra(KEY_STATION);
                if (station != null) {
                    toggleStation(station);
                } else {
                    resumePlayback();
                }
                break;
            }
            case ACTION_STATE:
                broadcastState();
                break;
            case ACTION_TIMER:
                // A positive value replaces the timer and zero cancels it. The notification is
                // refreshed only while playing, loading or paused.
                int seconds = intent.getIntExtra(KEY_SECONDS, 0);
                if (seconds > 0) {
                    scheduleTimer(seconds);
                } else {
                    cancelTimer();
                }
                if (isActive(true)) {
                    updateNotification();
                }
                break;
            case ACTION_ALARM: {
                // The alarm Intent's extras carry the Bundle that scheduleAlarms() attached.
                onAlarm(intent.getExtras());
                break;
            }
            case ACTION_STOP:
                shutdown();
                break;
            // Handles ACTION_MEDIA_BUTTON Intents delivered to the service. handleMediaButton()
            // ignores them unless media buttons are registered.
            case Intent.ACTION_MEDIA_BUTTON:
                handleMediaButton(intent);
                break;
        }

        return START_STICKY;
    }
}
