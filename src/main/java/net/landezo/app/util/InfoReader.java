package net.landezo.app.util;

import android.util.JsonReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a track-info response, a JSON object, for TrackInfoParser.
 */
public class InfoReader implements Closeable {
  final JsonReader json;

  public InfoReader(Reader in) {
    json = new JsonReader(in);
  }

  @Override
  public void close() throws IOException {
    json.close();
  }
}
