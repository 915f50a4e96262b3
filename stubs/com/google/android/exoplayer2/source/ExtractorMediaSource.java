package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * source for a URI, made by its Factory. A background thread requests the URI. A failed
 * connection or a non-2xx status is a load error, tried again after one second up to the retry
 * count; past it the player gets a source error. A WAV answer (a "RIFF…WAVE" PCM header) is finite
 * and seekable, its duration from the header; anything else is a live stream, read until it ends
 * or the source is released.
 */
public class ExtractorMediaSource implements MediaSource {
  public static class Factory {
    private final DefaultHttpDataSourceFactory dataSourceFactory;
    private int retries = 3;

    public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public Factory setMinLoadableRetryCount(int minLoadableRetryCount) {
      retries = minLoadableRetryCount;
      return this;
    }

    public ExtractorMediaSource createMediaSource(Uri uri) {
      return new ExtractorMediaSource(uri, dataSourceFactory, retries);
    }
  }

  protected final Uri uri;
  private final DefaultHttpDataSourceFactory dataSource;
  private final int retries;
  private Handler handler;
  private MediaSourceEventListener listener;
  protected volatile boolean released;
  protected volatile HttpURLConnection connection;

  protected ExtractorMediaSource(Uri uri, DefaultHttpDataSourceFactory dataSource, int retries) {
    this.uri = uri;
    this.dataSource = dataSource;
    this.retries = retries;
  }

  @Override
  public void addEventListener(Handler eventHandler, MediaSourceEventListener eventListener) {
    handler = eventHandler;
    listener = eventListener;
  }

  @Override
  public void prepare(ExoPlayer player) {
    new Thread(() -> {
      try {
        if (!load(player)) {
          return;
        }
      } catch (IOException | InterruptedException ex) {
        // The stream broke off, or the source was released: it ends here.
      } catch (RuntimeException ex) {
        player.onError(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, ex));
        return;
      }
      connection.disconnect();
      if (!released) {
        player.onEnded();
      }
    }, "MediaSource").start();
  }

  @Override
  public void release() {
    released = true;
    final HttpURLConnection c = connection;
    if (c != null) {
      c.disconnect();
    }
  }

  /**
   * Requests the URI, tried again after a load error up to the retry count. Null once released or
   * past the count, when the player has had the error.
   */
  protected InputStream open(ExoPlayer player, Uri uri) throws InterruptedException {
    for (int attempt = 0; ; attempt++) {
      try {
        connection = dataSource.open(uri);
        final int status = connection.getResponseCode();
        if (status / 100 != 2) {
          throw new IOException("Response code: " + status);
        }
        return connection.getInputStream();
      } catch (IOException ex) {
        if (released) {
          return null;
        }
        handler.post(() -> {
          if (!released) {
            listener.onLoadError(0, null, null, null, ex, false);
          }
        });
        if (attempt >= retries) {
          player.onError(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, ex));
          return null;
        }
        Thread.sleep(1000);
      }
    }
  }

  /** Reads what is left of the stream, until it ends or the source is released. */
  protected void drain(InputStream in) throws IOException {
    final byte[] buffer = new byte[8192];
    while (!released && in.read(buffer) >= 0) {
      // There is nothing to play it on.
    }
  }

  /**
   * Loads the content. True where it was read to its end; false where it failed or the player's
   * clock ends it.
   */
  protected boolean load(ExoPlayer player) throws IOException, InterruptedException {
    final InputStream in = open(player, uri);
    if (in == null) {
      return false;
    }
    final byte[] header = new byte[44];
    int n = 0;
    int r;
    while (n < header.length && (r = in.read(header, n, header.length - n)) >= 0) {
      n += r;
    }
    if (n == header.length && "RIFF".equals(new String(header, 0, 4, "US-ASCII"))
        && "WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
      player.onLoaded(true, littleEndian(header, 40) * 1000 / littleEndian(header, 28));
      connection.disconnect();
      return false;
    }
    player.onLoaded(false, C.TIME_UNSET);
    drain(in);
    return true;
  }

  private static long littleEndian(byte[] b, int offset) {
    return (b[offset] & 0xffL) | (b[offset + 1] & 0xffL) << 8 | (b[offset + 2] & 0xffL) << 16 | (b[offset + 3] & 0xffL) << 24;
  }
}
