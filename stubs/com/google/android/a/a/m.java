package com.google.android.a.a;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.a.e.c_2;
import com.google.android.a.w;

/**
 * Stand-in for the media player library, which no registry here serves: the audio renderer. There
 * is no audio device here: a volume it is given is logged.
 */
public class m implements w {
  public m(Context context, c_2 codecSelector, Handler eventHandler, Object eventListener) {
  }

  @Override
  public void a(int messageType, Object payload) {
    if (messageType == 2) {
      Log.i("AudioRenderer", "volume " + payload);
    }
  }
}
