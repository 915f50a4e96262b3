package net.landezo.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A station as JavaScript describes it. It travels in intents as a Parcelable and is saved for
 * the alarm in a Bundle or the preferences, each field under a key prefix.
 */
public class Station implements Parcelable {
  public int id;
  public int status;
  public String name;
  public String title;
  public int streamType;
  public String streamUrl;
  public String infoUrl;
  public String quality;
  public int podcastId;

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
    if (bundle == null || !bundle.containsKey(prefix + "id")) {
      return null;
    }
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

  public void writeToPreferences(SharedPreferences.Editor editor, String prefix) {
    editor.putInt(prefix + "id", id);
    editor.putInt(prefix + "status", status);
    editor.putString(prefix + "name", name);
    editor.putString(prefix + "title", title);
    editor.putInt(prefix + "streamType", streamType);
    editor.putString(prefix + "streamUrl", streamUrl);
    editor.putString(prefix + "infoUrl", infoUrl);
    editor.putString(prefix + "quality", quality);
    editor.putInt(prefix + "podcastId", podcastId);
  }

  /**
   * Gives null when no station is stored under the prefix.
   */
  public static Station fromPreferences(SharedPreferences preferences, String prefix) {
    if (!preferences.contains(prefix + "id")) {
      return null;
    }
    final Station s = new Station();
    s.id = preferences.getInt(prefix + "id", 0);
    s.status = preferences.getInt(prefix + "status", 0);
    s.name = preferences.getString(prefix + "name", null);
    s.title = preferences.getString(prefix + "title", null);
    s.streamType = preferences.getInt(prefix + "streamType", 0);
    s.streamUrl = preferences.getString(prefix + "streamUrl", null);
    s.infoUrl = preferences.getString(prefix + "infoUrl", null);
    s.quality = preferences.getString(prefix + "quality", null);
    s.podcastId = preferences.getInt(prefix + "podcastId", 0);
    return s;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    final Bundle bundle = new Bundle();
    writeToBundle(bundle, "");
    dest.writeBundle(bundle);
  }

  public static final Creator<Station> CREATOR = new Creator<Station>() {
    @Override
    public Station createFromParcel(Parcel in) {
      return fromBundle(in.readBundle(Station.class.getClassLoader()), "");
    }

    @Override
    public Station[] newArray(int size) {
      return new Station[size];
    }
  };
}
