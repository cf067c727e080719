/*
 * Lazily starts one shared background HandlerThread and queues runnables on its looper, so posted
 * work runs one task at a time in posting order. post returns the Handler's result, which is false
 * when the runnable could not be queued.
 */
package com.bravonex.imagelib.camera;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class CameraThread {
    private static CameraThread instance;
    private HandlerThread thread;
    private CameraThreadHandler handler;

    private CameraThread() {
        thread = new HandlerThread("CameraThreadHelper");
        thread.start();
        handler = new CameraThreadHandler(this.thread.getLooper());
    }

    private static CameraThread getInstance() {
        synchronized (CameraThread.class) {
            if (instance == null) {
                instance = new CameraThread();
            }
        }
        return instance;
    }

    public static boolean post(Runnable runnable) {
        return getInstance().handler.post(runnable);
    }

    private class CameraThreadHandler extends Handler {
        private CameraThreadHandler(Looper looper) {
            super(looper);
        }
    }
}
