/*
 * Plays one audio URL with ExoPlayer 2, as a plain or an HLS stream, and turns player and
 * media-source callbacks into AudioPlayer.Listener calls. load, and play when it cannot resume in
 * place, release any existing player and build a fresh one from url and streamType, so streamType
 * must be set before them to take effect. stop, seekTo and play act on the live player only while
 * isSeekable holds. Load errors met while buffering are counted in errorCount and reported as
 * retries up to a limit, and one unexpected playback error per load triggers a single rebuild
 * guarded by retried.
 */
package net.landezo.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public class ExoPlayerImpl implements MediaSourceEventListener, Player.EventListener, AudioPlayer {
  public enum StreamType {
    NORMAL,
    HLS
  }

  private final Context context;
  private String url;

  /**
   * Filled in place by each isSeekable call through getWindow, so the checks don't allocate a new
   * Window.
   */
  private final Timeline.Window window = new Timeline.Window();

  // Set by setListener.
  private AudioPlayer.Listener listener;
  /**
   * Passed to Util.getUserAgent, which adds app and platform details to build the HTTP User-Agent
   * header.
   */
  private String userAgent = "ExampleApp";
  /**
   * Null before the first load and after release; the progress and load-error callbacks check it
   * before touching the player.
   */
  private ExoPlayer player;
  /**
   * Read only in createPlayer, so a change affects the next player built, not the current one.
   */
  private StreamType streamType = StreamType.NORMAL;
  /**
   * Set after onPlayerError's one rebuild and cleared by load and by play's rebuild path, which
   * limits automatic rebuilds to one per start.
   */
  private boolean retried;
  /**
   * Number of load errors seen while buffering; reset to zero by createPlayer and by any player
   * state other than buffering.
   */
  private int errorCount;
  /**
   * Held so setVolume can address the renderer of the current player; replaced each time
   * createPlayer runs.
   */
  private MediaCodecAudioRenderer audioRenderer;

  public ExoPlayerImpl(Context ctx) {
    context = ctx;
  }

  public void setUserAgent(String ua) {
    userAgent = ua;
  }

  private ExoPlayer createPlayer(String url) {
    Log.v("ExoPlayerImpl", "_createPlayer: " + url);

    final Uri uri = Uri.parse(url);
    // new Handler() binds to the calling thread's Looper, so createPlayer must run on a thread
    // that has one, and renderer and media-source events are delivered there.
    final Handler handler = new Handler();
    audioRenderer = new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, handler, null);
    final Renderer[] renderers = new Renderer[] {
      audioRenderer
    };
    // A single audio renderer. DefaultAllocator hands out 64 KiB segments and trims on reset;
    // buffering keeps 15 to 50 seconds, starts playback after 2.5 seconds and resumes after a
    // rebuffer at 5 seconds.
    final ExoPlayer p = ExoPlayerFactory.newInstance(
      renderers,
      new DefaultTrackSelector(),
      new DefaultLoadControl.Builder()
        .setAllocator(new DefaultAllocator(true, 64 * 1024, 0))
        .setBufferDurationsMs(15000, 50000, 2500, 5000)
        .createDefaultLoadControl());
    // Playback starts by itself once enough is buffered, so load alone begins playing.
    p.setPlayWhenReady(true);
    p.addListener(this);
    final String userAgentString =
      Util.getUserAgent(context, userAgent);
    // 8-second connect and read timeouts, no transfer listener, and redirects between http and
    // https allowed.
    final DefaultHttpDataSourceFactory dataSourceFactory =
      new DefaultHttpDataSourceFactory(userAgentString, null, 8000, 8000, true);
    // HLS gets HlsMediaSource and every other type goes through ExtractorMediaSource; the
    // library-level retry count of 25 per load is separate from the errorCount limit in
    // onLoadError.
    final MediaSource mediaSource = streamType == StreamType.HLS
      ? new HlsMediaSource.Factory(dataSourceFactory)
        .setMinLoadableRetryCount(25)
        .createMediaSource(uri)
      : new ExtractorMediaSource.Factory(dataSourceFactory)
        .setMinLoadableRetryCount(25)
        .createMediaSource(uri);
    // Registers this object for load events, which is how onLoadError learns of network failures.
    mediaSource.addEventListener(handler, this);
    // Both reset flags set to true start playback from the default position with fresh state.
    p.prepare(mediaSource, true, true);
    // A new player starts with no counted load errors.
    errorCount = 0;
    return p;
  }

  /**
   * Returns position and duration in milliseconds, or null; callers check that player is non-null
   * first because it is dereferenced here.
   */
  private Pair<Long, Long> getProgress(String src) {
    final boolean seekable = isSeekable();
    final long duration = player.getDuration();
    // Progress is given only when isSeekable() holds and the duration is known.
    // Otherwise callers fall back to zeros.
    if (!seekable || duration == C.TIME_UNSET) {
      return null;
    }

    final long pos = player.getCurrentPosition();
    return Pair.create(pos, duration);
  }

  /**
   * An empty timeline, as before preparation finishes, counts as not seekable, so stop then
   * releases the player and play rebuilds it.
   */
  private boolean isSeekable() {
    final Timeline tl = player.getCurrentTimeline();
    if (!tl.isEmpty()) {
      tl.getWindow(player.getCurrentWindowIndex(), window);
      return window.isSeekable;
    }
    return false;
  }

  @Override
  public void setListener(AudioPlayer.Listener l) {
    listener = l;
  }

  @Override
  public void load(String newUrl) {
    // Releasing first keeps a single player alive; clearing retried re-arms the one automatic
    // rebuild for the new URL.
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
    // Resume in place only when isSeekable(). Otherwise rebuild from the stored URL, or do nothing
    // if no URL is set.
    if (player != null && isSeekable()) {
      player.setPlayWhenReady(true);
    } else if (!TextUtils.isEmpty(url)) {
      // Rebuilding re-reads streamType and resets errorCount through createPlayer.
      release();
      retried = false;
      player = createPlayer(url);
    }
  }

  @Override
  public void stop() {
    if (player != null) {
      // When isSeekable() the player is kept and only paused. Otherwise it is released and STOPPED
      // is reported with zero progress. With no player, nothing is reported.
      if (isSeekable()) {
        player.setPlayWhenReady(false);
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
    // Ignored when there is no player or isSeekable() is false.
    if (player != null && isSeekable()) {
      player.seekTo(time);
    }
  }

  /**
   * Repeated calls do nothing once player is null.
   */
  @Override
  public void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void setVolume(float volume) {
    if (player != null) {
      // Volume goes out as a renderer message rather than a player method, so it targets the
      // stored audioRenderer; send delivers it asynchronously on the playback thread.
      player.createMessage(audioRenderer).setType(C.MSG_SET_VOLUME).setPayload(volume).send();
    }
  }

  /**
   * Progress is forwarded only when getProgress has a known, seekable duration; otherwise nothing
   * is sent.
   */
  @Override public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    if (listener != null && player != null) {
      final Pair<Long, Long> pp = getProgress("onTimelineChanged");
      if (pp != null) {
        listener.onProgress(
          pp.first,
          pp.second);
      }
    }
  }

  /**
   * These track, loading, seek and parameter events carry nothing this class reports.
   */
  @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
  }

  @Override public void onLoadingChanged(boolean isLoading) {
  }
  /**
   * Position and duration default to 0 when listener or player is missing or getProgress returns
   * null. Example: playWhenReady true, STATE_READY and a seekable window at 30000 of 180000 ms
   * report PLAYING, 30000, 180000.
   */
  @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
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

    // When playWhenReady is false, PAUSED is reported whatever the state. Otherwise buffering,
    // ready and ended map to LOADING, PLAYING and ENDED, and other states report nothing.
    if (!playWhenReady) {
      if (listener != null) {
        listener.onStateChanged(PlayerState.PAUSED, pos, dur);
      }
    } else {
      if (playbackState == Player.STATE_BUFFERING) {
        if (listener != null) {
          listener.onStateChanged(PlayerState.LOADING, pos, dur);
        }
      } else if (playbackState == Player.STATE_READY) {
        if (listener != null) {
          listener.onStateChanged(PlayerState.PLAYING, pos, dur);
        }
      } else if (playbackState == Player.STATE_ENDED) {
        if (listener != null) {
          listener.onStateChanged(PlayerState.ENDED, pos, dur);
        }
      }
    }
    // The load error counter only runs while buffering.
    if (playbackState != Player.STATE_BUFFERING) {
      errorCount = 0;
    }
  }
  @Override public void onSeekProcessed() {
  }
  @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
  }

  /**
   * Forwards progress the same way as onTimelineChanged, so a seek or jump sends updated progress.
   */
  @Override
  public void onPositionDiscontinuity(int reason) {
    if (listener != null && player != null) {
      final Pair<Long, Long> pp = getProgress("onPositionDiscontinuity");
      if (pp != null) {
        listener.onProgress(
          pp.first,
          pp.second);
      }
    }
  }

  @Override public void onPlayerError(ExoPlaybackException error) {
    Log.v("ExoPlayerImpl", "onPlayerError: " + error);
    // Only an unexpected error triggers a rebuild, and only once until load or play resets retried.
    // onRetry gets the current errorCount.
    if (error.type == ExoPlaybackException.TYPE_UNEXPECTED && player != null && !retried) {
      // onRetry fires before release, with the count left by the failing player.
      Log.e("ExoPlayerImpl", "onPlayerError: retry", error.getUnexpectedException());
      if (listener != null) {
        listener.onRetry(errorCount);
      }
      release();
      retried = true;
      // createPlayer resets errorCount, so the rebuilt player counts load errors from zero.
      player = createPlayer(url);
    } else if (listener != null) {
      // Other error types, a second unexpected error, or no player report ERROR with zero
      // progress; the player is not released here.
      listener.onStateChanged(PlayerState.ERROR, 0L, 0L);
    }
  }

  /**
   * Among the media-source callbacks only onLoadError acts; the rest are empty.
   */
  @Override
  public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
  }

  @Override
  public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
  }

  @Override
  public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    Log.v("ExoPlayerImpl", "onLoadError: " + error);
    // Load errors arriving after release are ignored.
    if (player == null) {
      return;
    }
    // Load errors count only while buffering. With a limit of 5 * 5 = 25, errors 1 to 25 report
    // onRetry with counts 0 to 24, and the 26th releases the player and reports ERROR.
    if (player.getPlaybackState() == Player.STATE_BUFFERING) {
      if (errorCount >= 5 * 5) {
        // Once released, later load errors stop at the null check above, so ERROR is sent only
        // once for this player.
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
  public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
  }

  @Override
  public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
  }

  @Override
  public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
  }

  @Override
  public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
  }

  @Override
  public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
  }
}
