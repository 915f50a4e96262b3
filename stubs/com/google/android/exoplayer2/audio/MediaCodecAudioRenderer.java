package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): the
 * audio renderer. There is no audio device here: a volume it is given is logged.
 */
public class MediaCodecAudioRenderer implements Renderer {
  public MediaCodecAudioRenderer(Context context, MediaCodecSelector codecSelector, Handler eventHandler, Object eventListener) {
  }

  @Override
  public void handleMessage(int messageType, Object payload) {
    if (messageType == C.MSG_SET_VOLUME) {
      Log.i("AudioRenderer", "volume " + payload);
    }
  }
}
