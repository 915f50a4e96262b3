package net.landezo.app.util;

import android.os.AsyncTask;

/**
 * An AsyncTask whose executeCompat runs it on the thread pool, so that tasks run side by side on
 * every Android version.
 */
public abstract class CompatAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
  @SafeVarargs
  public final AsyncTask<Params, Progress, Result> executeCompat(Params... params) {
    return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
  }
}
