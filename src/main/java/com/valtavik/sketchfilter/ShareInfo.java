/*
 * Subclasses implement process for an item and call sendProgress along the way. Each call posts
 * one message to the handler, so the screen receives progress on the handler's thread.
 */
package com.valtavik.sketchfilter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valtavik.sketch.file.AppUtils;

/** Base of the sketch filters: runs on an item and reports progress to the screen's handler. */
public abstract class ShareInfo {
    public static final String KEY_PERCENT = "percent", KEY_STAGE = "stage";
    protected final Activity activity;
    protected final Handler handler;
    /**
     * Read once at construction from AppUtils.
     */
    protected final String tempDirName = AppUtils.tempDirName;

    protected ShareInfo(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract Bitmap process(AdapterItem item);

    protected void sendProgress(int taskId, int what, double percent) { sendProgress(taskId, what, percent, null); }

    /** Sends message {@code what} with arg1 = task id, arg2 = percent, and the stage name in its data. */
    protected void sendProgress(int taskId, int what, double percent, String stage) {
        // With no handler, progress is dropped.
        if (handler == null) return;
        // arg2 truncates the percent, so 42.7 becomes 42; the exact value goes in the data bundle.
        Message msg = Message.obtain(handler, what, taskId, (int) percent);
        Bundle data = new Bundle();
        data.putDouble(KEY_PERCENT, percent);
        if (stage != null) data.putString(KEY_STAGE, stage);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
