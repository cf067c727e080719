/*
 * Shares one background thread across subclasses. Tasks run on it only when started with
 * executeOnExecutor(SINGLE_EXECUTOR, ...), and then strictly in the order they were submitted.
 */
package com.bravonex.baselib.common;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** An AsyncTask with the app's own single background thread, for work that must run in order. */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static final Executor SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
}
