package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2 (no registry here serves a version with the API the app calls): a media
 * source's events.
 */
public interface MediaSourceEventListener {
  /** What was being loaded. */
  class LoadEventInfo {
  }

  /** The media being loaded. */
  class MediaLoadData {
  }

  void onMediaPeriodCreated(int windowIndex, MediaPeriodId mediaPeriodId);

  void onLoadStarted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

  void onLoadError(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled);

  void onUpstreamDiscarded(int windowIndex, MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData);

  void onMediaPeriodReleased(int windowIndex, MediaPeriodId mediaPeriodId);

  void onLoadCompleted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

  void onReadingStarted(int windowIndex, MediaPeriodId mediaPeriodId);

  void onLoadCanceled(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);
}
