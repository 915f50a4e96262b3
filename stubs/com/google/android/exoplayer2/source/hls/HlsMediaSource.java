package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's HLS source (no registry here serves a version with the API the app
 * calls), made by its Factory. A background thread requests the media playlist, with
 * ExtractorMediaSource's retries. A playlist that ends in #EXT-X-ENDLIST is finite and seekable,
 * its duration the sum of its #EXTINF durations. Any other is live: each of its segments is
 * requested in turn, and the playlist again every target duration for new ones, until it ends or
 * the source is released. An answer that is not a playlist is a source error.
 */
public class HlsMediaSource extends ExtractorMediaSource {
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

    public HlsMediaSource createMediaSource(Uri uri) {
      return new HlsMediaSource(uri, dataSourceFactory, retries);
    }
  }

  private HlsMediaSource(Uri uri, DefaultHttpDataSourceFactory dataSource, int retries) {
    super(uri, dataSource, retries);
  }

  @Override
  protected boolean load(ExoPlayer player) throws IOException, InterruptedException {
    // The media sequence number of the next segment to request.
    long next = 0;
    for (boolean loaded = false; !released; loaded = true) {
      final InputStream in = open(player, uri);
      if (in == null) {
        return false;
      }
      final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line = reader.readLine();
      if (line == null || !line.startsWith("#EXTM3U")) {
        player.onError(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new IOException("Not an HLS playlist: " + uri)));
        return false;
      }
      long sequence = 0;
      long targetDurationMs = 1000;
      long durationMs = 0;
      boolean ended = false;
      final List<String> segments = new ArrayList<>();
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
          sequence = Long.parseLong(line.substring(22).trim());
        } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
          targetDurationMs = Long.parseLong(line.substring(22).trim()) * 1000;
        } else if (line.startsWith("#EXTINF:")) {
          durationMs += Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
        } else if (line.startsWith("#EXT-X-ENDLIST")) {
          ended = true;
        } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
          segments.add(new URL(new URL(uri.toString()), line.trim()).toString());
        }
      }
      if (!loaded) {
        player.onLoaded(ended, ended ? durationMs : C.TIME_UNSET);
        if (ended) {
          connection.disconnect();
          return false;
        }
        next = sequence;
      }
      for (int i = (int) Math.max(0, next - sequence); i < segments.size() && !released; i++) {
        final InputStream segment = open(player, Uri.parse(segments.get(i)));
        if (segment == null) {
          return false;
        }
        drain(segment);
        next = sequence + i + 1;
      }
      if (ended) {
        return true;
      }
      Thread.sleep(targetDurationMs);
    }
    return true;
  }
}
