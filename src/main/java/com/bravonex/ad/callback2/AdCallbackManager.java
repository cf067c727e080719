/*
 * Lazily created singleton that holds one shared AdCallback. getInstance locks a private object so
 * that concurrent first calls build only one instance, but setCallback and getCallback store and
 * read the callback without that lock.
 */
package com.bravonex.ad.callback2;

public class AdCallbackManager {
    private static AdCallbackManager instance;
    private static final Object lock = new Object();
    private AdCallback callback;

    public static AdCallbackManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new AdCallbackManager();
            }
            return instance;
        }
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    public AdCallback getCallback() {
        return callback;
    }
}
