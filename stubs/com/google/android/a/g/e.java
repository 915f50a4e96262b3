package com.google.android.a.g;

import android.net.Uri;
import android.os.Handler;

import com.google.android.a.e_2;
import com.google.android.a.f_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Stand-in for the media player library, which no registry here serves: the source for a URI, made
 * by its factory a_2. A background thread requests the URI. A failed connection or a non-2xx
 * status is a load error, tried again after one second up to the retry count; past it the player
 * gets an error of type 0. A WAV answer (a "RIFF…WAVE" PCM header) is finite and seekable, its
 * duration from the header; anything else is a live stream, read until it ends or the source is
 * released.
 */
public class e implements g {
  public static class a_2 {
    private final com.google.android.a.j.h dataSourceFactory;
    private int retries = 3;

    public a_2(com.google.android.a.j.h dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public a_2 a(int minLoadableRetryCount) {
      retries = minLoadableRetryCount;
      return this;
    }

    public e a(Uri uri) {
      return new e(uri, dataSourceFactory, retries);
    }
  }

  final Uri uri;
  private final com.google.android.a.j.h dataSource;
  private final int retries;
  private Handler handler;
  private h listener;
  volatile boolean released;
  volatile HttpURLConnection connection;

  e(Uri uri, com.google.android.a.j.h dataSource, int retries) {
    this.uri = uri;
    this.dataSource = dataSource;
    this.retries = retries;
  }

  @Override
  public void a(Handler eventHandler, h eventListener) {
    handler = eventHandler;
    listener = eventListener;
  }

  @Override
  public void prepare(f_2 player) {
    new Thread(() -> {
      try {
        if (!load(player)) {
          return;
        }
      } catch (IOException | InterruptedException ex) {
        // The stream broke off, or the source was released: it ends here.
      } catch (RuntimeException ex) {
        player.onError(new e_2(2, ex));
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
  InputStream open(f_2 player, Uri uri) throws InterruptedException {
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
            listener.a(0, null, null, null, ex, false);
          }
        });
        if (attempt >= retries) {
          player.onError(new e_2(0, ex));
          return null;
        }
        Thread.sleep(1000);
      }
    }
  }

  /** Reads what is left of the stream, until it ends or the source is released. */
  void drain(InputStream in) throws IOException {
    final byte[] buffer = new byte[8192];
    while (!released && in.read(buffer) >= 0) {
      // There is nothing to play it on.
    }
  }

  /**
   * Loads the content. True where it was read to its end; false where it failed or the player's
   * clock ends it.
   */
  boolean load(f_2 player) throws IOException, InterruptedException {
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
    player.onLoaded(false, f_2.TIME_UNSET);
    drain(in);
    return true;
  }

  private static long littleEndian(byte[] b, int offset) {
    return (b[offset] & 0xffL) | (b[offset + 1] & 0xffL) << 8 | (b[offset + 2] & 0xffL) << 16 | (b[offset + 3] & 0xffL) << 24;
  }
}
