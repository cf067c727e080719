package com.bravonex.ffmpeg;

import android.content.Context;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.DisposableObserverBase;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * Runs FFmpeg commands through {@link AMFService}.
 */
public class FFmpegManager2 {

    private final Context appContext;
    private DisposableHolder worker;
    private long timeoutMillis;
    private FfmpegTask runningTask;

    public FFmpegManager2(Context context) {
        this.appContext = context.getApplicationContext();
        timeoutMillis = 60 * 1000;


    }

    /**
     * Run a ffmpeg command in {@link AMFService}
     *
     * @param environmentVars not used
     * @param command         array of string arguments that should be passed to the script
     * @param callback              The callback which receives the events of the command.
     */
    public AMFServiceClient runWithEnv(Map<String, String> environmentVars, String[] command, DisposableObserverBase<String> callback, int timeoutInSecond) throws FFmpegException {

        if (runningTask != null && !runningTask.isRunning()) {
            throw new FFmpegException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }

        // A null command throws NullPointerException here. An empty one is rejected before
        // prefixing.
        if (command.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }

        // "ffmpeg" becomes argv[0]: {"-i","a.mp4"} turns into {"ffmpeg","-i","a.mp4"}, and the
        // runner passes the full length as the count.
        command = concatArrays(new String[]{"ffmpeg"}, command);

        // Binding uses the application context, so it does not depend on the caller's lifetime.
        // Keep the returned client in order to cancel it.
        AMFServiceClient client = new AMFServiceClient(TheApplication.getApplication());
        client.execute(command, callback, timeoutInSecond);
        return client;
    }

    /**
     * Run a ffmpeg command
     *
     * @param command  array of string arguments that should be passed to the script
     * @param callback The callback which receives the events of the command.
     */
    public AMFServiceClient run(String[] command, DisposableObserverBase<String> callback, int timeoutInSecond) throws FFmpegException {
        return runWithEnv(null, command, callback, timeoutInSecond);
    }

    /**
     * Helper method to concatenate two arrays
     *
     * @param first  first array that should be concatenated
     * @param second second array that should be concatenated
     * @param       <T>    data type of the array
     * @return concatenated array
     */
    public <T> T[] concatArrays(T[] first, T[] second) {

        int firstLen = first.length;
        int secondLen = second.length;
        // The result takes first's component type, so elements of second must fit it or
        // ArrayStoreException is thrown. Lengths 1 and 3 give 4.
        @SuppressWarnings("unchecked") T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), firstLen + secondLen);
        System.arraycopy(first, 0, result, 0, firstLen);
        System.arraycopy(second, 0, result, firstLen, secondLen);

        return result;
    }

    public boolean isRunning() {
        return runningTask != null ? runningTask.isRunning() : false;
    }

    /**
     * Cancels the worker and the running task
     */
    public void cancel() {
        // Touches only worker and runningTask. A run started through an AMFServiceClient is
        // stopped with that client's cancel.
        if (worker != null) {
            worker.dispose();
        }
        if (runningTask != null) {
            runningTask.cancel();
        }
    }
}
