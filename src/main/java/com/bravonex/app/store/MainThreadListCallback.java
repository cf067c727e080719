/*
 * Adapts StoreLoader's list callback so subclasses get results through the Handler given at
 * construction. Success is always posted, so handleSuccess runs on a later turn of that Handler's
 * loop. An error runs handleError at once when already on the main thread and is posted otherwise.
 */
package com.bravonex.app.store;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public abstract class MainThreadListCallback<T> implements StoreLoader.LoadCallback<List<T>> {
    private Handler handler;

    public MainThreadListCallback(Handler handler) {
        this.handler = handler;
    }

    public abstract void handleSuccess(List<T> data);
    public abstract void handleError(int error, Exception e);

    private boolean isMainThread() {
        // Checks against the main looper's thread, not the Handler's own looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    // Results are always posted to the handler, even when already on the main thread
    @Override
    public void onSuccess(List<T> data) {
        handler.post(() -> deliverSuccess(data));
    }

    private void deliverSuccess(List<T> data) {
        handleSuccess(data);
    }

    @Override
    public void onError(int error, Exception e) {
        if (isMainThread()) {
            handleError(error, e);
        } else {
            handler.post(() -> deliverError(error, e));
        }
    }

    private void deliverError(int error, Exception e) {
        handleError(error, e);
    }
}
