package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * player. It keeps the state (1 idle, 2 buffering, 3 ready, 4 ended) and a position clock; its
 * source loads in the background and reports here. Callbacks run on the Looper of the thread that
 * built it, and none follows release().
 */
public class ExoPlayer {
  public static final long TIME_UNSET = -9223372036854775807L;

  private final Handler handler = new Handler();
  private final List<Player.EventListener> listeners = new ArrayList<>();
  private final Runnable end = () -> setState(4);
  private boolean playWhenReady;
  private int state = 1;
  private Timeline timeline = new Timeline(null);
  private long duration = TIME_UNSET;
  private long position;
  private long clockStart;
  private MediaSource source;
  private boolean released;

  ExoPlayer() {
  }

  public void setPlayWhenReady(boolean play) {
    if (play != playWhenReady) {
      holdPosition();
      playWhenReady = play;
      changed();
    }
  }

  public void addListener(Player.EventListener listener) {
    listeners.add(listener);
  }

  public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
    source = mediaSource;
    setState(2);
    source.prepare(this);
  }

  public int getPlaybackState() {
    return state;
  }

  public long getDuration() {
    return duration;
  }

  public long getCurrentPosition() {
    long p = position;
    if (playWhenReady && state == 3) {
      p += SystemClock.elapsedRealtime() - clockStart;
    }
    return duration > 0 ? Math.min(p, duration) : p;
  }

  public int getCurrentWindowIndex() {
    return 0;
  }

  public Timeline getCurrentTimeline() {
    return timeline;
  }

  public void seekTo(long positionMs) {
    position = positionMs;
    clockStart = SystemClock.elapsedRealtime();
    scheduleEnd();
    for (Player.EventListener l : new ArrayList<>(listeners)) {
      l.onPositionDiscontinuity(1);
    }
  }

  public void release() {
    released = true;
    handler.removeCallbacksAndMessages(null);
    if (source != null) {
      source.release();
    }
  }

  public PlayerMessage createMessage(Renderer renderer) {
    return new PlayerMessage(renderer);
  }

  /** From the source's thread: the content answered; a seekable one has a known duration. */
  public void onLoaded(boolean seekable, long durationMs) {
    post(() -> {
      final Timeline.Window window = new Timeline.Window();
      window.isSeekable = seekable;
      timeline = new Timeline(window);
      duration = durationMs;
      for (Player.EventListener l : new ArrayList<>(listeners)) {
        l.onTimelineChanged(timeline, null, 0);
      }
      setState(3);
    });
  }

  /** From the source's thread: the content ended. */
  public void onEnded() {
    post(() -> setState(4));
  }

  /** From the source's thread: loading failed for good. */
  public void onError(ExoPlaybackException error) {
    post(() -> {
      for (Player.EventListener l : new ArrayList<>(listeners)) {
        l.onPlayerError(error);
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
    position = getCurrentPosition();
    clockStart = SystemClock.elapsedRealtime();
  }

  private void changed() {
    scheduleEnd();
    for (Player.EventListener l : new ArrayList<>(listeners)) {
      l.onPlayerStateChanged(playWhenReady, state);
    }
  }

  private void scheduleEnd() {
    handler.removeCallbacks(end);
    if (playWhenReady && state == 3 && duration > 0) {
      handler.postDelayed(end, Math.max(0, duration - getCurrentPosition()));
    }
  }
}
