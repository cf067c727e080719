/*
 * Works out once, from the process name, which of the app's processes the code runs in, and serves
 * that answer from static state. initialize must run first; it also keeps the calling thread, and
 * every getter except getStoreSource uses that reference only as proof of initialization, throwing
 * a NullPointerException until then. A name with no colon marks the main process; otherwise the
 * first matching suffix sets one flag, and processName becomes that suffix without its colon.
 */
package com.bravonex.baselib.common;

public class RuntimeCheck {
    private static boolean isMain; //主進程
    private static boolean isMonitor; //Monitor 進程
    private static boolean isLeakCanary; //leakcanary 進程
    private static boolean isVideo; //录视频进程
    private static boolean isShare; //分享进程
    private static boolean isRestart; //重啓進程
    private static boolean isVideoEdit; //视频编辑进程
    private static boolean isAmf;
    /**
     * Stays empty for the main process and for a suffix that matches none of the branches.
     */
    private static String processName = "";

    private static Thread mainThread;

    /**
     * E.g. "com.app:videoedit" sets isVideoEdit and processName "videoedit", while "com.app" sets
     * only isMain. Flags are set but never cleared, so a repeat call adds to the first result.
     */
    public static void initialize(String currentProcessName) {
        mainThread = Thread.currentThread();
        int pos = currentProcessName.indexOf(":");
        if (pos == -1) {
            isMain = true;
        } else if (currentProcessName.contains(":Monitor")) {
            isMonitor = true;
            processName = stripColons(":Monitor");
        } else if (currentProcessName.contains(":videoedit")) {
            isVideoEdit = true;
            processName = stripColons(":videoedit");
        } else if (currentProcessName.contains(":share")) {
            isShare = true;
            processName = stripColons(":share");
        } else if (currentProcessName.contains(":video")) {
            isVideo = true;
            processName = stripColons(":video");
        } else if (currentProcessName.contains(":leakcanary")) {
            isLeakCanary = true;
            processName = stripColons(":leakcanary");
        } else if (currentProcessName.contains(":amf")) {
            isAmf = true;
            processName = stripColons(":amf");
        } else if (currentProcessName.contains(":restart")) {
            isRestart = true;
            processName = stripColons(":restart");
        }
    }

    private static String stripColons(String process) {
        return process.replace(":", "");
    }

    public static boolean isMainProcess() {
        checkNotNull(mainThread, "RuntimeCheck is not initialized.");
        return isMain;
    }

    public static boolean isMonitorProcess() {
        checkNotNull(mainThread, "RuntimeCheck is not initialized.");
        return isMonitor;
    }

    /** The source the sticker panel passes when it opens the store; nothing sets it, so 0. */
    private static int storeSource;

    public static int getStoreSource() {
        return storeSource;
    }

    public static String getProcessName() {
        checkNotNull(mainThread, "RuntimeCheck is not initialized.");
        return processName;
    }

    public static boolean isRestartProcess() {
        checkNotNull(mainThread, "RuntimeCheck is not initialized.");
        return isRestart;
    }

    public static boolean isVideoEditProcess() {
        checkNotNull(mainThread, "RuntimeCheck is not initialized.");
        return isVideoEdit;
    }

    private static void checkNotNull(Object object, String message) {
        if (object == null) {
            // Wraps the message in a null-argument text, so callers see "Argument 'RuntimeCheck is
            // not initialized.' cannot be null".
            throw new NullPointerException("Argument '" + message + "' cannot be null");
        }
    }

}
