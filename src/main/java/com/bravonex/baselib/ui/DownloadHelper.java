/*
 * Downloads a file in the background with no UI and reports to a DownloadListener. The constructor
 * starts a DownloadCallbacks task on a new thread at once; DownloadEventRelay turns each callback
 * into a Message for ListenerHandler, so the listener runs on the looper thread that built the
 * helper. Success and failure both end by cancelling the task and dropping its reference.
 */
package com.bravonex.baselib.ui;

import android.os.Handler;
import android.os.Message;

import com.bravonex.baselib.network.DownloadCallbacks;

public class DownloadHelper {

    /**
     * Codes shared by relay and handler; they only need to differ from one another.
     */
    private static final int DOWNLOAD_SUCCESS = 52129;
    private static final int DOWNLOAD_FAILURE = 52130;
    private static final int DOWNLOAD_PROGESS = 52131;

    private DownloadCallbacks downloader;
    private final String url;
    private final String savePath;
    private final String decompressPath;

    public DownloadHelper(String url, String filePath, String decompressPath, DownloadListener listener) {
        this.url = url;
        this.savePath = filePath;
        this.decompressPath = decompressPath;
        // Must be set before startDownload hands it to the relay; the field's null initializer
        // runs before this constructor body, so it does not undo this.
        listenerHandler = new ListenerHandler(listener);
        startDownload();
    }

    public interface DownloadListener {
        void onComplete(String newSavePath);
        void onProgress(int percent);
    }

    private ListenerHandler listenerHandler = null;

    private void startDownload() {
        downloader = new DownloadCallbacks(url, savePath, decompressPath, new DownloadEventRelay(listenerHandler));
        downloader.setConnectTimeout(20000);
        downloader.setReadTimeout(20000);
        new Thread(downloader, "DownLoader").start();
    }

    private void cancelDownload() {
        if (downloader != null) {
            downloader.cancel();
        }
        downloader = null;
    }

    /**
     * The no-argument Handler constructor binds to the current thread's looper, so the helper must
     * be built on a looper thread or construction throws.
     */
    private class ListenerHandler extends Handler {
        private final DownloadListener listener;
        public ListenerHandler(DownloadListener listener) {
            this.listener = listener;
        }
        @Override
        public void handleMessage(Message msg) {
            // With a null listener, success and failure never reach cancelDownload either.
            if (listener == null) {
                return;
            }
            switch(msg.what) {
                case DOWNLOAD_SUCCESS:
                    listener.onComplete((String) msg.obj);
                    cancelDownload();
                    break;
                // Failure reaches the listener as completion with no path, then the helper
                // cancels and clears the downloader.
                case DOWNLOAD_FAILURE:
                    listener.onComplete(null);
                    cancelDownload();
                    break;
                case DOWNLOAD_PROGESS:
                    listener.onProgress(msg.arg1);
                    break;
            }
        }

    }

    private static class DownloadEventRelay implements DownloadCallbacks.DownloadListener {

        private final ListenerHandler handler;

        private DownloadEventRelay(ListenerHandler handler) {
            this.handler = handler;
        }

        private void forwardMessage(Message msg) {
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onSuccess(String newFilePath) {
            forwardMessage(Message.obtain(null, DOWNLOAD_SUCCESS, newFilePath));
        }

        @Override
        public void onFailure(int totalBytes, Exception e) {
            // Byte count and exception travel in arg1 and obj, but ListenerHandler reads neither.
            forwardMessage(Message.obtain(null, DOWNLOAD_FAILURE, totalBytes, 0, e));
        }

        @Override
        public void onProgress(int percent) {
            forwardMessage(Message.obtain(null, DOWNLOAD_PROGESS, percent, 0));
        }
    }
}
