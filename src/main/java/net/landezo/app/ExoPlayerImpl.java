package net.landezo.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.a.a.m;
import com.google.android.a.aa;
import com.google.android.a.e_2;
import com.google.android.a.f_2;
import com.google.android.a.g.HlsMediaSource;
import com.google.android.a.g.g;
import com.google.android.a.g.h;
import com.google.android.a.g.o;
import com.google.android.a.g_2;
import com.google.android.a.j.f;
import com.google.android.a.t;
import com.google.android.a.u;
import com.google.android.a.w;

import java.io.IOException;

/**
 * AudioPlayer with a single audio renderer. At most one player exists at a time, because every
 * rebuild releases the old one first.
 */
public class ExoPlayerImpl implements h, u.a_2, AudioPlayer {
  public enum StreamType {
    NORMAL,
    HLS
  }

  private final Context context;
  private String url;

  private final aa.b_2 window = new aa.b_2();

  // Set by setListener.
  private AudioPlayer.Listener listener;
  /**
   * Only read by createPlayer, so a change takes effect on the next player built.
   */
  private String userAgent = "ExampleApp";
  private f_2 player;
  private StreamType streamType = StreamType.NORMAL;
  /**
   * Allows one automatic rebuild per load or play. The rebuild after an error does not clear it.
   */
  private boolean retried;
  private int errorCount;
  private m audioRenderer;

  public ExoPlayerImpl(Context ctx) {
    context = ctx;
  }

  public void setUserAgent(String ua) {
    userAgent = ua;
  }

  /**
   * new Handler() needs a Looper on the calling thread. This method also replaces audioRenderer,
   * which setVolume targets, and clears errorCount.
   */
  private f_2 createPlayer(String url) {
    Log.v("ExoPlayerImpl", "_createPlayer: " + url);

    final Uri uri = Uri.parse(url);
    final Handler handler = new Handler();
    audioRenderer = new m(context, com.google.android.a.e.c_2.a, handler, null);
    final w[] renderers = new w[] {
      audioRenderer
    };
    final f_2 p = g_2.a(
      renderers,
      new com.google.android.a.i.b_2(),
      new com.google.android.a.c_2.a_2()
        .a(new f(true, 64 * 1024, 0))
        .a(15000, 50000, 2500, 5000)
        .a());
    p.a(true);
    p.a(this);
    final String userAgentString =
      com.google.android.a.k.u.a(context, userAgent);
    final com.google.android.a.j.h dataSourceFactory =
      new com.google.android.a.j.h(userAgentString, null, 8000, 8000, true);
    final g mediaSource = streamType == StreamType.HLS
      ? new HlsMediaSource.Factory(dataSourceFactory)
        .setMinLoadableRetryCount(25)
        .createMediaSource(uri)
      : new com.google.android.a.g.e.a_2(dataSourceFactory)
        .a(25)
        .a(uri);
    mediaSource.a(handler, this);
    p.a(mediaSource, true, true);
    errorCount = 0;
    return p;
  }

  private Pair<Long, Long> getProgress(String src) {
    final boolean isLive = isLive();
    final long duration = player.e();
    // Progress is given only when isLive() holds and the duration is not the sentinel value.
    // Otherwise callers fall back to zeros.
    if (!isLive || duration == -9223372036854775807L) {
      return null;
    }

    final long pos = player.f();
    return Pair.create(pos, duration);
  }

  private boolean isLive() {
    final aa tl = player.h();
    // An empty timeline gives false without reading any window.
    if (!tl.a()) {
      tl.a(player.d(), window);
      return window.d;
    }
    return false;
  }

  @Override
  public void setListener(AudioPlayer.Listener l) {
    listener = l;
  }

  @Override
  public void load(String newUrl) {
    // Releasing first keeps a single player. retried is reset so the new URL gets its own retry.
    release();
    url = newUrl;
    retried = false;
    player = createPlayer(url);
  }

  public void setStreamType(StreamType type) {
    streamType = type;
  }

  @Override
  public void play() {
    // Resume in place only when isLive(). Otherwise rebuild from the stored URL, or do nothing if
    // no URL is set.
    if (player != null && isLive()) {
      player.a(true);
    } else if (!TextUtils.isEmpty(url)) {
      release();
      retried = false;
      player = createPlayer(url);
    }
  }

  @Override
  public void stop() {
    if (player != null) {
      // When isLive() the player is kept and only paused. Otherwise it is released and STOPPED is
      // reported with zero progress. With no player, nothing is reported.
      if (isLive()) {
        player.a(false);
      } else {
        release();
        if (listener != null) {
          listener.onStateChanged(PlayerState.STOPPED, 0L, 0L);
        }
      }
    }
  }

  @Override
  public void seekTo(int time) {
    // Ignored when there is no player or isLive() is false.
    if (player != null && isLive()) {
      player.a(time);
    }
  }

  @Override
  public void release() {
    // Repeated calls do nothing. Clearing player makes the callbacks that check it return early.
    if (player != null) {
      player.b();
      player = null;
    }
  }

  @Override
  public void setVolume(float volume) {
    if (player != null) {
      // Message type 2 sent to the audio renderer carries the volume.
      player.a(audioRenderer).a(2).a(volume).i();
    }
  }

  @Override public void a(aa timeline, Object manifest, int reason) {
    if (listener != null && player != null) {
      final Pair<Long, Long> pp = getProgress("onTimelineChanged");
      if (pp != null) {
        listener.onProgress(
          pp.first,
          pp.second);
      }
    }
  }

  @Override public void a(o trackGroups, com.google.android.a.i.f trackSelections) {
  }

  @Override public void a(boolean isLoading) {
  }
  @Override public void a(boolean playWhenReady, int playbackState) {
    Log.v("ExoPlayerImpl", "onPlayerStateChanged: " + playWhenReady +
      " / " + playbackState);
    long pos = 0L;
    long dur = 0L;

    if (listener != null && player != null) {
      final Pair<Long, Long> pp = getProgress("onPlayerStateChanged " + playbackState);
      if (pp != null) {
        pos = pp.first;
        dur = pp.second;
      }
    }

    // When playWhenReady is false, PAUSED is reported whatever the state. Otherwise states 2, 3
    // and 4 map to LOADING, PLAYING and ENDED, and other states report nothing.
    if (!playWhenReady) {
      if (listener != null) {
        listener.onStateChanged(PlayerState.PAUSED, pos, dur);
      }
    } else {
      if (playbackState == 2) {
        if (listener != null) {
          listener.onStateChanged(PlayerState.LOADING, pos, dur);
        }
      } else if (playbackState == 3) {
        if (listener != null) {
          listener.onStateChanged(PlayerState.PLAYING, pos, dur);
        }
      } else if (playbackState == 4) {
        if (listener != null) {
          listener.onStateChanged(PlayerState.ENDED, pos, dur);
        }
      }
    }
    // The load error counter only runs while loading (state 2).
    if (playbackState != 2) {
      errorCount = 0;
    }
  }
  @Override public void a() {
  }
  @Override public void a(t playbackParameters) {
  }

  @Override
  public void a(int reason) {
    if (listener != null && player != null) {
      final Pair<Long, Long> pp = getProgress("onPositionDiscontinuity");
      if (pp != null) {
        listener.onProgress(
          pp.first,
          pp.second);
      }
    }
  }

  @Override public void a(e_2 error) {
    Log.v("ExoPlayerImpl", "onPlayerError: " + error);
    // Only error type 2 triggers a rebuild, and only once until load or play resets retried.
    // onRetry gets the current errorCount.
    if (error.a == 2 && player != null && !retried) {
      Log.e("ExoPlayerImpl", "onPlayerError: retry", error.a());
      if (listener != null) {
        listener.onRetry(errorCount);
      }
      release();
      retried = true;
      player = createPlayer(url);
    } else if (listener != null) {
      listener.onStateChanged(PlayerState.ERROR, 0L, 0L);
    }
  }

  @Override
  public void a(int windowIndex, g.a_2 mediaPeriodId) {
  }

  @Override
  public void a(int windowIndex, g.a_2 mediaPeriodId, h.b_2 loadEventInfo, h.c_2 mediaLoadData) {
  }

  @Override
  public void a(int windowIndex, g.a_2 mediaPeriodId, h.b_2 loadEventInfo, h.c_2 mediaLoadData, IOException error, boolean wasCanceled) {
    Log.v("ExoPlayerImpl", "onLoadError: " + error);
    if (player == null) {
      return;
    }
    // Load errors count only in state 2. With a limit of 5 * 5 = 25, errors 1 to 25 report onRetry
    // with counts 0 to 24, and the 26th releases the player and reports ERROR.
    if (player.a() == 2) {
      if (errorCount >= 5 * 5) {
        this.release();
        if (listener != null) {
          listener.onStateChanged(PlayerState.ERROR, 0L, 0L);
        }
      } else {
        if (listener != null) {
          listener.onRetry(errorCount);
        }
        errorCount++;
      }
    }
  }

  @Override
  public void a(int windowIndex, g.a_2 mediaPeriodId, h.c_2 mediaLoadData) {
  }

  @Override
  public void b(int windowIndex, g.a_2 mediaPeriodId) {
  }

  @Override
  public void b(int windowIndex, g.a_2 mediaPeriodId, h.b_2 loadEventInfo, h.c_2 mediaLoadData) {
  }

  @Override
  public void c(int windowIndex, g.a_2 mediaPeriodId) {
  }

  @Override
  public void c(int windowIndex, g.a_2 mediaPeriodId, h.b_2 loadEventInfo, h.c_2 mediaLoadData) {
  }
}
