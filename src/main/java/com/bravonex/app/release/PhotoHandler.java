package com.bravonex.app.release;

import android.os.Handler;
import android.os.Looper;

/**
 * The editor's UI-thread handler: render and save tasks post their progress and errors through it,
 * and the editor screen handles the messages in its callback.
 */
public class PhotoHandler extends Handler {
    public static final int MSG_PROGRESS = 1;
    public static final int MSG_ERROR = 7;

    public PhotoHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    /** arg1 the percent done, arg2 the kind of work (1 = saving). */
    public void sendProgress(int percent, int type) {
        sendMessage(obtainMessage(MSG_PROGRESS, percent, type));
    }

    public void setProgress(int percent, int type) {
        sendProgress(percent, type);
    }

    public void updateProgress(int percent, int type) {
        sendProgress(percent, type);
    }

    public void sendError(int code) {
        sendMessage(obtainMessage(MSG_ERROR, code, 0));
    }
}
