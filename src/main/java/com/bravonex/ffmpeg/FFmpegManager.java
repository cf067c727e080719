/*
 * Loads the FFmpeg native libraries once, in a static initializer, and records in a flag whether
 * every load succeeded. It also hands out one shared instance that sends command arrays to a
 * ShareInfo engine. Each public entry point resets the engine when it reports not ready, builds or
 * takes a command array, and passes it through execute. execute turns a ShareSessionState thrown
 * by the engine into an observer error and returns null in that case. isDeviceSupported combines
 * an API-level check with the load flag, and the package-visible state field is written by
 * FFmpegStateObserver.
 */
package com.bravonex.ffmpeg;

import android.content.Context;
import android.os.Build;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.util.AppLog;

public class FFmpegManager {

    /**
     * Starts true and is cleared by any failed library load; nothing sets it back to true, so one
     * missing library marks FFmpeg unavailable for the whole process.
     */
    private static boolean available = true;
    private static Context appContext = null;
    /**
     * Created once in the private constructor; every command path goes through this engine.
     */
    private ShareInfo engine;
    /**
     * 0 until FFmpegStateObserver reports a result, then 1 for a true result and 2 for a false
     * result or an error.
     */
    int state  = 0;
    /**
     * The holder class is initialized by the JVM only on first access, so the single instance is
     * built lazily and exactly once, even when several threads call at the same time.
     */
    private static class InstanceHolder {
        private static final FFmpegManager instance = new FFmpegManager();
    }

    public static FFmpegManager getInstance() {
        // Reassigned on every call, before the shared instance is returned.
        appContext = TheApplication.getAppContext();
        return InstanceHolder.instance;
    }

    static {
        // Each library has its own try block, so one failure still lets the remaining loads run;
        // they go from avutil upward, the usual FFmpeg dependency order.
        try {
            System.loadLibrary("avutil-55");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

        try {
            System.loadLibrary("avcodec-57");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

        try {
            System.loadLibrary("avformat-57");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

        try {
            System.loadLibrary("swscale-4");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

        try {
            System.loadLibrary("swresample-2");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

        try {
            System.loadLibrary("postproc-54");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

        try {
            System.loadLibrary("avfilter-6");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

        try {
            System.loadLibrary("avdevice-57");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

        try {
            System.loadLibrary("amf");
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("error : " + e.getLocalizedMessage());
            available = false;
        }

    }

    private FFmpegManager() {
        engine = new ShareInfo(TheApplication.getAppContext());
    }

    /**
     * Always builds the preview command with flag true, logs it and hands it to execute; the
     * result is null if the engine refused the command.
     */
    public FFmpegTask createGifVideo(final FfmpegCommandBuilder commandBuilder,
                             final DisposableObserverBase<String> observer, boolean isExport, int timeoutMinutes) {

        if (!engine.isReady()) {
            engine.reset();
        }
        final String[] command = commandBuilder.buildPreviewCommand(true);
        String commandInfo = "";
        // Joins the arguments with a trailing space only for the log, e.g. {"-i","a.mp4"} gives
        // "-i a.mp4 ".
        for (int i = 0; i < command.length; i++) {
            commandInfo = commandInfo + command[i] + " ";
        }
        AppLog.verbose("createGifVideo command: " + commandInfo);

        return execute(command, observer ,timeoutMinutes);
    }


    public FFmpegTask createVideoGrid(final FfmpegCommandBuilder commandBuilder,
                             final DisposableObserverBase<String> observer, boolean isExport, int timeoutMinutes) {

        if (!engine.isReady()) {
            engine.reset();
        }

        // Export mode uses the builder's export command; otherwise the preview command is built
        // with flag false.
        final String[] command = isExport ? commandBuilder.buildExportCommand() : commandBuilder.buildPreviewCommand(false);
        String commandInfo = "";
        for (int i = 0; i < command.length; i++) {
            commandInfo = commandInfo + command[i] + " ";
        }
        AppLog.verbose("createVideoGrid command: " + commandInfo);

        return execute(command, observer ,timeoutMinutes);
    }


    /**
     * Runs the builder's audio concat command without logging it.
     */
    public FFmpegTask createVideo(final FfmpegCommandBuilder commandBuilder,
                                     final DisposableObserverBase<String> observer, int timeoutMinutes) {

        if (!engine.isReady()) {
            engine.reset();
        }
        final String[] command = commandBuilder.buildAudioConcatCommand();
        return execute(command, observer, timeoutMinutes);
    }

    public FFmpegTask createVideoScaled(FfmpegCommandBuilder builder, DisposableObserverBase<String> observer ,int timeoutMinute){
        if (!engine.isReady()) {
            engine.reset();
        }
        return execute(builder.buildMuxCommand(), observer, timeoutMinute);
    }

    /**
     * The returned task is dropped, so callers learn the outcome only through the observer.
     */
    public void runCommand(String [] command, DisposableObserverBase<String> observer,int timeoutMinute ) {
        if (!engine.isReady()) {
            engine.reset();
        }

        execute(command, observer, timeoutMinute);
    }


    public FFmpegTask runCommandDefault(String [] command, DisposableObserverBase<String> observer ) {
        if (!engine.isReady()) {
            engine.reset();
        }

        // Fixed timeout of 5 minutes.
        return  execute(command, observer,5);
    }

    public FFmpegTask runCommandWithTimeout(String [] command, DisposableObserverBase<String> observer,int timeoutMinute ) {
        if (!engine.isReady()) {
            engine.reset();
        }

        return  execute(command, observer,timeoutMinute);
    }

    /**
     * Only resets the engine; the shared instance stays usable, and the next command resets again
     * if the engine is not ready.
     */
    public void release(){
        if(engine != null)
            engine.reset();
    }

    /**
     * Any other exception from the engine propagates to the caller; only ShareSessionState is
     * routed to observer.onError, and null is returned then.
     */
    private FFmpegTask execute(String[] command,
                                DisposableObserverBase<String> observer,int timeoutMinute ) {
        FFmpegTask ret = null;
        try {
            ret = engine.execute(command, observer,timeoutMinute);
        } catch (ShareSessionState state) {
            observer.onError(state);
        }
        return ret;
    }

    /**
     * Returns false below API 16 (Jelly Bean) after logging; otherwise returns whether all native
     * libraries loaded.
     */
    public boolean isDeviceSupported() {
        // unsupported system version
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AppLog.error("[isDeviceSupportFFmpeg] API level is too low, not support Video Grid!");
            return false;
        }
        return available;
    }

}
