package com.bravonex.app;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its callback weakly so queued messages do not keep the callback's owner reachable; once it
 * is collected, messages are dropped.
 */
public class WeakMessageHandler extends Handler{

    private WeakReference<MessageCallback> callbackRef;

    public WeakMessageHandler(MessageCallback callback) {
        callbackRef = new WeakReference<MessageCallback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback callback = callbackRef.get();
        // Delivery requires the callback to still exist and to report isActive() as true;
        // otherwise the message is ignored.
        if(callback != null && callback.isActive()) {
            switch (msg.what) {
                // Only this message code is forwarded; all others are discarded.
                case 4656:
                    callback.onMessage(msg);
                    break;
            }
        }
    }
}
