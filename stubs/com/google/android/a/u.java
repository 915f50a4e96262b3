package com.google.android.a;

import com.google.android.a.g.o;
import com.google.android.a.i.f;

/** Stand-in for the media player library, which no registry here serves: the player's events. */
public interface u {
  interface a_2 {
    void a(aa timeline, Object manifest, int reason);

    void a(o trackGroups, f trackSelections);

    void a(boolean isLoading);

    void a(boolean playWhenReady, int playbackState);

    void a();

    void a(t playbackParameters);

    void a(int reason);

    void a(e_2 error);
  }
}
