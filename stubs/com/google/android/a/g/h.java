package com.google.android.a.g;

import java.io.IOException;

/**
 * Stand-in for the media player library, which no registry here serves: a media source's events;
 * the six-argument a(…, IOException, boolean) is a load error.
 */
public interface h {
  /** What was being loaded. */
  class b_2 {
  }

  /** The media being loaded. */
  class c_2 {
  }

  void a(int windowIndex, g.a_2 mediaPeriodId);

  void a(int windowIndex, g.a_2 mediaPeriodId, b_2 loadEventInfo, c_2 mediaLoadData);

  void a(int windowIndex, g.a_2 mediaPeriodId, b_2 loadEventInfo, c_2 mediaLoadData, IOException error, boolean wasCanceled);

  void a(int windowIndex, g.a_2 mediaPeriodId, c_2 mediaLoadData);

  void b(int windowIndex, g.a_2 mediaPeriodId);

  void b(int windowIndex, g.a_2 mediaPeriodId, b_2 loadEventInfo, c_2 mediaLoadData);

  void c(int windowIndex, g.a_2 mediaPeriodId);

  void c(int windowIndex, g.a_2 mediaPeriodId, b_2 loadEventInfo, c_2 mediaLoadData);
}
