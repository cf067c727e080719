/*
 * Tracks one load task per TemplateRequest and one download task per TemplateMessageFactory in
 * hash maps, so keys match by their equals and hashCode. Starting work for a key that is already
 * present cancels the old task and replaces it. TemplateHandler calls in here from its message
 * handling. The cancel-all methods cancel every tracked task and empty the matching map.
 */
package com.bravonex.cloudlib.template.task;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bravonex.baselib.common.AsyncTaskBase;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.cloudlib.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TemplateTaskManager {

    private Map<TemplateMessageFactory, DownloadTask> downloadTasks =
            new HashMap<TemplateMessageFactory, DownloadTask>();
    private Map<TemplateRequest, TemplateLoadTask> loadTasks = new HashMap<>();

    public boolean hasDownloads() {
        return downloadTasks != null && downloadTasks.size() != 0;
    }

    /**
     * The old task is cancelled before the new one runs, so only the newest request for a key
     * keeps running.
     */
    public void startLoad(WeakReference<Context> contextRef,
                   WeakReference<TemplateHandler> handlerRef,
                   TemplateRequest request) {
        TemplateLoadTask loadTask = loadTasks.remove(request);
        if (loadTask != null) {
            loadTask.cancelRequest();
        }
        loadTask = new TemplateLoadTask(contextRef, handlerRef);
        loadTask.execute(request);
        loadTasks.put(request, loadTask);
    }

    public void startDownload(WeakReference<Context> contextRef,
                       WeakReference<TemplateHandler> handlerRef,
                       TemplateMessageFactory factory) {

        // A code-178 download still running for the same key is kept, and the user gets a toast
        // instead of a restart. Other codes, or finished tasks, are cancelled and started again.
        DownloadTask downloadTask = downloadTasks.get(factory);
        if (factory.code == 178
                && downloadTask != null && downloadTask.getStatus() != AsyncTaskBase.Status.FINISHED) {
            ToastUtils.show2(TheApplication.getApplication(), R.string.cloud_template_downloading);
            return;

        }
        if (downloadTask!= null) {
            downloadTask.cancelDownload();
        }
        downloadTasks.remove(factory);
        downloadTask = new DownloadTask(contextRef, handlerRef);
        downloadTask.execute(factory);
        downloadTasks.put(factory, downloadTask);
        // For code 178 the progress bar's parent fades in over 200 ms with progress starting at 1
        // on both the bar and the holder; the cast requires that parent to be a RelativeLayout.
        if (factory.code == 178 && factory.holder != null) {
            final ProgressBar mProgressBar = factory.holder.getProgressBar();
            if (mProgressBar != null) {
                RelativeLayout parentLayout = (RelativeLayout) mProgressBar.getParent();
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(200);
                parentLayout.startAnimation(animation);
                mProgressBar.setProgress(1);
                factory.holder.setProgress(1);
                parentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void cancelAllLoads() {
        if (loadTasks != null) {
            // Tasks already cancelled are skipped, and the map is cleared afterwards either way.
            for (TemplateLoadTask task : loadTasks.values()) {
                if (task != null && !task.isCancelled()) {
                    task.cancelRequest();
                }
            }
            loadTasks.clear();
        }
    }

    public void cancelAllDownloads() {
        if (downloadTasks != null) {
            for (DownloadTask task : downloadTasks.values()) {
                if (task != null && !task.isCancelled()) {
                    task.cancelDownload();
                }
            }
            downloadTasks.clear();
        }
    }
}
