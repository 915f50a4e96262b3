package com.google.android.a.j;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the media player library, which no registry here serves: opens HTTP connections
 * with the user agent and the connect and read timeouts.
 */
public class h {
  private final String userAgent;
  private final int connectTimeoutMs;
  private final int readTimeoutMs;

  public h(String userAgent, Object transferListener, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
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
