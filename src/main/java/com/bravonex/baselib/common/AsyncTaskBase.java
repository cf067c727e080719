package com.bravonex.baselib.common;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base of the app's background tasks: the platform AsyncTask (its THREAD_POOL_EXECUTOR, Status and
 * cancel/publishProgress contract), under the name the tasks are written against.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /** One task at a time, for downloads of shapes and fonts. */
    public static final Executor EXECUTOR_SHAPE = Executors.newSingleThreadExecutor();
}
