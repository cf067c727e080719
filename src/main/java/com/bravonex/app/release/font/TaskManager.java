/*
 * Keeps at most one FontDownloadTask per DownloadRequest in a map keyed by the request. startTask
 * restarts the download for a request unless action 178 finds an unfinished task, then posts
 * message 8977 to the handler. cancelAll cancels every live task and empties the map.
 */
package com.bravonex.app.release.font;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TaskManager {

    private Map<DownloadRequest, FontDownloadTask> tasks = new HashMap<>();

    public void startTask(WeakReference<DownloadHandler> handlerRef, DownloadRequest request) {
        FontDownloadTask task = tasks.get(request);
        // With action 178, an unfinished task for the same request is left running and nothing is
        // posted.
        if (request.action == 178 && task != null && task.getStatus() != com.bravonex.baselib.common.AsyncTaskBase.Status.FINISHED)
            return;

        if (task != null) {
            task.cancelDownload();
        }

        // Every other case cancels and replaces the old task, so one request never has two tracked
        // tasks.
        tasks.remove(request);
        task = new FontDownloadTask(handlerRef);
        task.executeOnExecutor(com.bravonex.baselib.common.AsyncTaskBase.EXECUTOR_SHAPE, request);
        tasks.put(request, task);

        DownloadHandler handler = handlerRef.get();
        // The message is skipped if the handler was collected or released, or if the request
        // carries no font.
        if (handler != null && !handler.isReleased() && request.font != null) {
            postMessage(handler, 8977, MessageData.of(request.font, 178));
        }
    }

    private void postMessage(Handler handler, int what, Object obj) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    public void cancelAll() {
        if (tasks == null) {
            return;
        }
        for (FontDownloadTask task : tasks.values()) {
            if (task != null && !task.isCancelled()) {
                task.cancelDownload();
            }
        }
        tasks.clear();
    }
}
