package com.google.android.a;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.a.g.g;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media player library, which no registry here serves: the player. It keeps the
 * state (1 idle, 2 buffering, 3 ready, 4 ended) and a position clock; its source loads in the
 * background and reports here. Callbacks run on the Looper of the thread that built it, and none
 * follows b().
 */
public class f_2 {
  public static final long TIME_UNSET = -9223372036854775807L;

  private final Handler handler = new Handler();
  private final List<u.a_2> listeners = new ArrayList<>();
  private final Runnable end = () -> setState(4);
  private boolean playWhenReady;
  private int state = 1;
  private aa timeline = new aa(null);
  private long duration = TIME_UNSET;
  private long position;
  private long clockStart;
  private g source;
  private boolean released;

  f_2() {
  }

  public void a(boolean play) {
    if (play != playWhenReady) {
      holdPosition();
      playWhenReady = play;
      changed();
    }
  }

  public void a(u.a_2 listener) {
    listeners.add(listener);
  }

  public void a(g mediaSource, boolean resetPosition, boolean resetState) {
    source = mediaSource;
    setState(2);
    source.prepare(this);
  }

  public int a() {
    return state;
  }

  public long e() {
    return duration;
  }

  public long f() {
    long p = position;
    if (playWhenReady && state == 3) {
      p += SystemClock.elapsedRealtime() - clockStart;
    }
    return duration > 0 ? Math.min(p, duration) : p;
  }

  public int d() {
    return 0;
  }

  public aa h() {
    return timeline;
  }

  public void a(long positionMs) {
    position = positionMs;
    clockStart = SystemClock.elapsedRealtime();
    scheduleEnd();
    for (u.a_2 l : new ArrayList<>(listeners)) {
      l.a(1);
    }
  }

  public void b() {
    released = true;
    handler.removeCallbacksAndMessages(null);
    if (source != null) {
      source.release();
    }
  }

  public v a(w renderer) {
    return new v(renderer);
  }

  /** From the source's thread: the content answered; a seekable one has a known duration. */
  public void onLoaded(boolean seekable, long durationMs) {
    post(() -> {
      final aa.b_2 window = new aa.b_2();
      window.d = seekable;
      timeline = new aa(window);
      duration = durationMs;
      for (u.a_2 l : new ArrayList<>(listeners)) {
        l.a(timeline, null, 0);
      }
      setState(3);
    });
  }

  /** From the source's thread: the content ended. */
  public void onEnded() {
    post(() -> setState(4));
  }

  /** From the source's thread: loading failed for good. */
  public void onError(e_2 error) {
    post(() -> {
      for (u.a_2 l : new ArrayList<>(listeners)) {
        l.a(error);
      }
    });
  }

  private void post(Runnable r) {
    handler.post(() -> {
      if (!released) {
        r.run();
      }
    });
  }

  private void setState(int newState) {
    holdPosition();
    state = newState;
    changed();
  }

  private void holdPosition() {
    position = f();
    clockStart = SystemClock.elapsedRealtime();
  }

  private void changed() {
    scheduleEnd();
    for (u.a_2 l : new ArrayList<>(listeners)) {
      l.a(playWhenReady, state);
    }
  }

  private void scheduleEnd() {
    handler.removeCallbacks(end);
    if (playWhenReady && state == 3 && duration > 0) {
      handler.postDelayed(end, Math.max(0, duration - f()));
    }
  }
}
