package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * player. It keeps the Player.STATE_* state and a position clock; its source loads in the
 * background and reports here. Callbacks run on the Looper of the thread that built it, and none
 * follows release().
 */
public class ExoPlayer {
  private final Handler handler = new Handler();
  private final List<Player.EventListener> listeners = new ArrayList<>();
  private final Runnable end = () -> setState(Player.STATE_ENDED);
  private boolean playWhenReady;
  private int state = Player.STATE_IDLE;
  private Timeline timeline = new Timeline(null);
  private long duration = C.TIME_UNSET;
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
    setState(Player.STATE_BUFFERING);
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
    if (playWhenReady && state == Player.STATE_READY) {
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
      setState(Player.STATE_READY);
    });
  }

  /** From the source's thread: the content ended. */
  public void onEnded() {
    post(() -> setState(Player.STATE_ENDED));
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
    if (playWhenReady && state == Player.STATE_READY && duration > 0) {
      handler.postDelayed(end, Math.max(0, duration - getCurrentPosition()));
    }
  }
}
