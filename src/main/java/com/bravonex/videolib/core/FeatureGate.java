/*
 * Keeps process-wide state for an optional native library expected at files/mvlib/libmv.so.
 * prepare loads the library if the file is there, then marks the gate ready whatever the result.
 * loadLibrary does the loading and returns a status code. isEnabled and isLibraryLoaded both
 * report whether the load succeeded. Both flags are static, so the first successful load lasts for
 * the life of the process.
 */
package com.bravonex.videolib.core;

import android.content.Context;

import com.bravonex.baselib.util.AppLog;

import java.io.File;

/**
 * The MV theme library, a native library delivered after install into the app's files folder.
 * loadLibrary: 0 loaded, 1 no files folder, 2 not downloaded, 3 it did not load.
 */
public final class FeatureGate {
    private static final String LIB_DIR = "mvlib";
    private static final String LIB_NAME = "libmv.so";
    private static boolean prepared;
    private static boolean loaded;

    private FeatureGate() {}

    private static File libraryFile(Context context) {
        File dir = context.getFilesDir();
        return dir == null ? null : new File(new File(dir, LIB_DIR), LIB_NAME);
    }

    public static boolean isLibraryDownloaded(Context context) {
        File f = libraryFile(context);
        return f != null && f.isFile();
    }

    public static boolean isLibraryLoaded(Context context) {
        return loaded;
    }

    public static synchronized int loadLibrary(Context context) {
        if (loaded) return 0;
        File f = libraryFile(context);
        // getFilesDir returning null is the only case that gives code 1.
        if (f == null) return 1;
        if (!f.isFile()) return 2;
        try {
            // System.load needs an absolute path, hence getAbsolutePath; a library that fails to
            // link throws UnsatisfiedLinkError.
            System.load(f.getAbsolutePath());
            loaded = true;
            return 0;
        } catch (UnsatisfiedLinkError e) {
            AppLog.error("[FeatureGate] failed to load " + f, e);
            return 3;
        }
    }

    /** There is no delivery service for the library in this build: the request is only logged. */
    public static void downloadLibrary(Context context) {
        AppLog.error("[FeatureGate] MV library download is not available; place it at " + libraryFile(context));
    }

    public static boolean isReady(Context context) {
        return prepared;
    }

    public static synchronized void prepare(Context context) {
        // prepare and loadLibrary are both synchronized on the class, so a direct loadLibrary call
        // cannot load the library at the same time as prepare does.
        if (isLibraryDownloaded(context)) loadLibrary(context);
        prepared = true;
    }

    public static boolean isEnabled(Context context) {
        return loaded;
    }
}
