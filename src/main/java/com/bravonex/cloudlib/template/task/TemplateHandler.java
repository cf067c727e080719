/*
 * Handles messages that either start work or report it back: load and download requests go to a
 * TemplateTaskManager, which starts background tasks holding weak references to this handler.
 * Those tasks post results and events back here, where TemplateManager state is updated and the
 * weakly held TemplateCallback is notified. The listener is re-read from its weak reference at the
 * start of each message. Once it is gone or stop() has been called, messages are dropped. The two
 * cancel-all codes are handled before that check, so they still take effect after stop().
 */
package com.bravonex.cloudlib.template.task;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.cloudlib.BaseHandler;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;

import java.lang.ref.WeakReference;

public class TemplateHandler extends BaseHandler {
    /**
     * Weak so this handler never keeps an activity alive; TemplateLoadTask.querySkus can only
     * reach an activity set here, otherwise it gets null.
     */
    private WeakReference<Activity> activityRef;

    protected WeakReference<TemplateCallback> listenerRef;

    private WeakReference<Context> contextRef;
    /**
     * Weak self-reference handed to every task, so queued or running tasks don't keep this handler
     * reachable.
     */
    private WeakReference<TemplateHandler> handlerRef;

    /**
     * Strong copy of listenerRef, refreshed at the start of each onHandleMessage; the handle*
     * methods use it and rely on that refresh having just produced a non-null listener.
     */
    private TemplateCallback listener;

    private TemplateTaskManager taskManager;

    private boolean stopped = false;

    public TemplateHandler(TemplateCallback listener) {
        super(TheApplication.getApplication());
        this.contextRef = new WeakReference<>(TheApplication.getApplication().getApplicationContext());
        this.handlerRef = new WeakReference<>(this);
        this.listenerRef = new WeakReference<>(listener);
        this.taskManager = new TemplateTaskManager();
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * Calling it again does nothing; afterwards every message except the two cancel-all codes is
     * dropped, but tasks already running keep going until those cancel messages arrive.
     */
    public void stop() {
        if (!stopped) {
            stopped = true;
            listener = null;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * True while the manager holds any download entry; entries leave only when replaced or cleared
     * by a cancel-all, so finished downloads still count.
     */
    public boolean hasRunningTasks() {
        return taskManager.hasDownloads();
    }

    public void handleLoadRequest(Message msg) {
        if (msg.obj instanceof TemplateRequest) {
            TemplateRequest request = (TemplateRequest) msg.obj;
            taskManager.startLoad(contextRef, handlerRef, request);
        }
    }

    public void handleResult(Message msg) {
        if (msg.obj instanceof TemplateLoadResult) {
            listener.onResult((TemplateLoadResult) msg.obj);
        }
    }

    public void handleDownloadRequest(Message msg) {
        if (msg.obj instanceof TemplateMessageFactory) {
            TemplateMessageFactory factory =
                    (TemplateMessageFactory) msg.obj;
            // For code 177 the holder becomes TemplateManager's current one before the download
            // starts; handleEvent resets it if that download reports failure.
            if (factory.code == 177) {
                TemplateManager.getInstance().setCurrentHolder(factory.holder);
            }
            taskManager.startDownload(contextRef, handlerRef, factory);
        }
    }

    public void handleEvent(Message msg) {
        if (msg.obj instanceof TemplateEvent) {
            TemplateEvent event = (TemplateEvent) msg.obj;
            // Each branch updates TemplateManager before telling the listener, and every event,
            // successful or not, still reaches onEvent after the switch.
            switch (event.code) {
                case 176:
                    if (event.success && event.payload instanceof TemplateInfo) {
                        TemplateManager.getInstance().removeTemplate((TemplateInfo) event.payload);
                        listener.onLoadingChanged(true);
                    }
                    break;
                case 178:
                    if (event.success && event.payload instanceof TemplateInfo) {
                        TemplateInfo template = (TemplateInfo) event.payload;
                        // Stamps the arrival time on the template before it is saved.
                        template.downLoadTime = System.currentTimeMillis();
                        TemplateManager.getInstance().saveTemplate(template);
                        listener.onLoadingChanged(true);
                    }else {
                        if (!event.success) {
                            ToastUtils.show2(TheApplication.getApplication(), R.string.base_download_failed);
                        }
                    }
                    break;
                case 177:
                    if(!event.success && event.payload instanceof TemplateInfo){
                        ToastUtils.show2(TheApplication.getApplication(), R.string.cloud_template_load_error);
                        TemplateInfo info = (TemplateInfo)event.payload;
                        // A failed code-177 event puts its template back into TemplateManager and
                        // clears the current holder set in handleDownloadRequest.
                        TemplateManager.getInstance().addTemplate(info);
                        TemplateManager.getInstance().setCurrentHolder(null);
                        listener.onLoadingChanged(true);
                    }
                    break;
                default:
                    break;
            }
            listener.onEvent((TemplateEvent) msg.obj);
        }
    }

    @Override
    public void onHandleMessage(Message msg) {

        // The cancel-all codes return before the listener check, so they work after stop() or once
        // the listener has been collected.
        if (msg.what == 8999) {
            taskManager.cancelAllDownloads();
            return;

        }else if (msg.what == 8998) {
            taskManager.cancelAllLoads();
            return;

        }
        listener = listenerRef.get();
        if (listener == null || stopped) {
            // Also removes queued messages with the same code and drops this message's payload so
            // it isn't kept alive.
            this.removeMessages(msg.what);
            msg.obj = null;
            return;
        }
        switch (msg.what) {
            case 8960:
                handleLoadRequest(msg);
                break;
            case 8961:
                handleResult(msg);
                break;
            case 8977:
                handleDownloadRequest(msg);
                break;
            case 8978:
                handleEvent(msg);
                break;
            case 9218:
                if (msg.obj instanceof TemplateInfo) {
                    listener.onTemplateLoaded((TemplateInfo) msg.obj);
                }
                break;
            default:
                break;
        }
    }
}
