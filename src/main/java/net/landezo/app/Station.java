/*
 * Copies the nine station fields to and from a Bundle, SharedPreferences and a Parcel. The Bundle
 * form sits in the middle: the preferences and parcel paths both go through writeToBundle and
 * fromBundle. Each key is the prefix plus the field name, so a station can share one Bundle or
 * preferences file with other keys.
 */
package net.landezo.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A station as JavaScript describes it. It travels in intents as a Parcelable and is saved for
 * the alarm in a Bundle or the preferences, each field under a key prefix.
 */
public class Station implements Parcelable {
  /**
   * The id key also marks presence: fromBundle restores a station only when this key exists.
   */
  public int id;
  public int status;
  public String name;
  public String title;
  public int streamType;
  public String streamUrl;
  public String infoUrl;
  public String quality;
  public int podcastId;

  /**
   * Writes every field, null strings included, so the id key is present after any write.
   */
  public void writeToBundle(Bundle bundle, String prefix) {
    bundle.putInt(prefix + "id", id);
    bundle.putInt(prefix + "status", status);
    bundle.putString(prefix + "name", name);
    bundle.putString(prefix + "title", title);
    bundle.putInt(prefix + "streamType", streamType);
    bundle.putString(prefix + "streamUrl", streamUrl);
    bundle.putString(prefix + "infoUrl", infoUrl);
    bundle.putString(prefix + "quality", quality);
    bundle.putInt(prefix + "podcastId", podcastId);
  }

  /**
   * Gives null when no station is stored under the prefix.
   */
  public static Station fromBundle(Bundle bundle, String prefix) {
    if (!bundle.containsKey(prefix + "id")) {
      return null;
    }
    // Missing int keys read as 0 and missing strings as null, so a partial store gives defaults
    // rather than failing.
    final Station s = new Station();
    s.id = bundle.getInt(prefix + "id");
    s.status = bundle.getInt(prefix + "status");
    s.name = bundle.getString(prefix + "name");
    s.title = bundle.getString(prefix + "title");
    s.streamType = bundle.getInt(prefix + "streamType");
    s.streamUrl = bundle.getString(prefix + "streamUrl");
    s.infoUrl = bundle.getString(prefix + "infoUrl");
    s.quality = bundle.getString(prefix + "quality");
    s.podcastId = bundle.getInt(prefix + "podcastId");
    return s;
  }

  /**
   * Builds a Bundle to get exactly the same keys, then lets each value's type pick the editor
   * call. A null string goes to putString, which SharedPreferences treats as removing the key;
   * fromPreferences then reads it back as null. The caller must still commit or apply the editor.
   */
  public void writeToPreferences(SharedPreferences.Editor editor, String prefix) {
    final Bundle bundle = new Bundle();
    writeToBundle(bundle, prefix);
    for (String key : bundle.keySet()) {
      final Object value = bundle.get(key);
      if (value instanceof Integer) {
        editor.putInt(key, (Integer) value);
      } else {
        editor.putString(key, (String) value);
      }
    }
  }

  /**
   * Gives null when no station is stored under the prefix.
   */
  public static Station fromPreferences(SharedPreferences preferences, String prefix) {
    final Bundle bundle = new Bundle();
    // Copies every entry whose key starts with the prefix. Only Integer and String values may sit
    // under the prefix, since any other type fails the String cast.
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      if (!entry.getKey().startsWith(prefix)) {
        continue;
      }
      if (entry.getValue() instanceof Integer) {
        bundle.putInt(entry.getKey(), (Integer) entry.getValue());
      } else {
        bundle.putString(entry.getKey(), (String) entry.getValue());
      }
    }
    // Returns null when the prefix has no id key.
    return fromBundle(bundle, prefix);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    final Bundle bundle = new Bundle();
    // Uses the empty prefix, which must match the one that createFromParcel reads with.
    writeToBundle(bundle, "");
    dest.writeBundle(bundle);
  }

  public static final Creator<Station> CREATOR = new Creator<Station>() {
    @Override
    public Station createFromParcel(Parcel in) {
      // The class loader lets the Bundle read back its contents when it is unparcelled.
      return fromBundle(in.readBundle(Station.class.getClassLoader()), "");
    }

    @Override
    public Station[] newArray(int size) {
      return new Station[size];
    }
  };
}
