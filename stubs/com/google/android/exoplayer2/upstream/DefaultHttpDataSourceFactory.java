package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): opens
 * HTTP connections with the user agent and the connect and read timeouts.
 */
public class DefaultHttpDataSourceFactory {
  private final String userAgent;
  private final int connectTimeoutMs;
  private final int readTimeoutMs;

  public DefaultHttpDataSourceFactory(String userAgent, Object transferListener, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
    this.userAgent = userAgent;
    this.connectTimeoutMs = connectTimeoutMs;
    this.readTimeoutMs = readTimeoutMs;
  }

  public HttpURLConnection open(Uri uri) throws IOException {
    final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
    connection.setRequestProperty("User-Agent", userAgent);
    connection.setConnectTimeout(connectTimeoutMs);
    connection.setReadTimeout(readTimeoutMs);
    return connection;
  }
}
