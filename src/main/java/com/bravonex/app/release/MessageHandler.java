/*
 * Routes Android Message objects to a MessageCallback, picking the method by msg.what. The
 * callback is held through a WeakReference, so the handler does not keep it alive. Once it is
 * collected, or after release is called, incoming messages are dropped without any call. Codes
 * with no case, such as 29 or anything below 4, go to Handler's own handleMessage.
 */
package com.bravonex.app.release;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class MessageHandler extends Handler {
    private boolean released;
    /**
     * Read afresh in every handleMessage call; get returns null once the callback has been
     * garbage-collected.
     */
    private WeakReference<MessageCallback> callbackRef;

    public MessageHandler(MessageCallback callback) {
        this.callbackRef = new WeakReference<MessageCallback>(callback);
        this.released = false;
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback callback = callbackRef.get();
        // Both checks run per message, so messages queued before release are still discarded when
        // they arrive.
        if (callback != null && !released) {
            switch (msg.what) {
                // Codes whose callback method takes no argument drop msg, so any arg1, arg2 or obj
                // they carry is ignored.
                case 4: callback.onUpdate(msg); break;
                case 5: callback.onReset(); break;
                case 6: callback.onPause(); break;
                case 7: callback.onStop(); break;
                case 11: callback.onProgress(msg); break;
                case 12: callback.onResult(msg); break;
                case 13: callback.onError(msg); break;
                case 14: callback.onCancel(); break;
                case 15: callback.onFrame(msg); break;
                case 16: callback.onRefresh(msg); break;
                case 17: callback.onLoad(msg); break;
                case 18: callback.onComplete(); break;
                case 19: callback.onData(msg); break;
                case 20: callback.onClose(); break;
                case 21: callback.onSave(msg); break;
                case 22: callback.onDelete(msg); break;
                case 23: callback.onHide(msg); break;
                case 24: callback.onRelease(); break;
                case 25: callback.onSelect(msg); break;
                case 26: callback.onReady(); break;
                case 27: callback.onShow(msg); break;
                case 28: callback.onChange(msg); break;
                case 30: callback.onRetry(); break;
                case 31: callback.onDismiss(); break;
                default: super.handleMessage(msg);
            }
        }
    }

    /**
     * One-way: no method clears the flag, and queued messages stay in the looper until they arrive
     * and are ignored.
     */
    public void release() {
        this.released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public interface MessageCallback {
        void onDelete(Message message);
        void onRetry();
        void onReady();
        void onShow(Message message);
        void onHide(Message message);
        void onChange(Message message);
        void onSelect(Message message);
        void onLoad(Message message);
        void onResult(Message message);
        void onComplete();
        void onFrame(Message message);
        void onError(Message message);
        void onCancel();
        void onDismiss();
        void onPause();
        void onReset();
        void onStop();
        void onUpdate(Message message);
        void onProgress(Message message);
        void onRelease();
        void onClose();
        void onSave(Message message);
        void onData(Message message);
        void onRefresh(Message message);
    }
}
