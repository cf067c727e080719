package com.bravonex.app;

import android.os.Message;

/**
 * Receiver for WeakMessageHandler messages.
 */
public interface MessageCallback {
    public void onMessage(Message msg);
    /**
     * WeakMessageHandler delivers only when this returns true.
     */
    public boolean isActive();
}
