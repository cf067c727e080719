/*
 * Routes Android Messages by their what code to the matching method of a Listener that is held
 * only weakly. Once the listener is garbage collected, incoming messages are dropped silently.
 */
package com.bravonex.app.release;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Dispatches messages to a weakly referenced listener.
 */

public final class WeakMessageHandler extends Handler {
    /**
     * A weak reference keeps the handler's queued messages from keeping the listener alive.
     */
    private WeakReference<Listener> listenerRef;
    /**
     * Each method matches one message code: 1, 800, 700, 702, 0, 8 and 701.
     */
    public interface Listener {
        void onReset();
        void onError2(Message msg);
        void onCancel(Message msg);
        void onSuccess(Message msg);
        void onFinish();
        void onDefault(Message msg);
        void onProgress(Message msg);
    }

    public WeakMessageHandler(Listener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        // A collected listener, or a missing reference, makes the message a no-op.
        if (listenerRef == null || listenerRef.get() == null) return;
        // The reference is read again after the check; the null test above covers the normal case.
        Listener listener = listenerRef.get();
        // Codes without a case fall out of the switch and are ignored.
        switch (msg.what) {
            case 1:
                listener.onReset();
                break;
            case 800:
                listener.onProgress(msg);
                break;
            case 700:
                listener.onError2(msg);
                break;
            case 702:
                listener.onFinish();
                break;
            case 0:
                listener.onDefault(msg);
                break;
            case 8:
                listener.onSuccess(msg);
                break;
            case 701:
                listener.onCancel(msg);
                break;
        }
    }
}
