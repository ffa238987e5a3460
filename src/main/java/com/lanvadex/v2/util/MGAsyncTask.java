package com.lanvadex.v2.util;

import android.os.AsyncTask;

/**
 * The app's AsyncTask: customExecute runs tasks in parallel on the shared thread pool rather than
 * one after another.
 */
public abstract class MGAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SuppressWarnings("unchecked")
    public void customExecute(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
