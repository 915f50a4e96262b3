package net.landezo.app.util;

import android.os.Bundle;
import android.util.JsonReader;

import java.io.IOException;

/**
 * Turns a track-info response into a Bundle with int "stationId", String "title" and long
 * "updated"; other keys are skipped. Malformed JSON throws IOException, and a value that is not a
 * number where a number goes throws NumberFormatException.
 */
public class TrackInfoParser {
  public Bundle parse(InfoReader infoReader) throws IOException {
    final JsonReader reader = infoReader.json;
    final Bundle bundle = new Bundle();
    reader.beginObject();
    while (reader.hasNext()) {
      final String name = reader.nextName();
      switch (name) {
        case "stationId":
          bundle.putInt(name, reader.nextInt());
          break;
        case "title":
          bundle.putString(name, reader.nextString());
          break;
        case "updated":
          bundle.putLong(name, reader.nextLong());
          break;
        default:
          reader.skipValue();
          break;
      }
    }
    reader.endObject();
    return bundle;
  }
}
