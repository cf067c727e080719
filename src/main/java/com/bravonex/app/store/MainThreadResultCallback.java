/*
 * Wraps ResourceCallback2 so each of its three events reaches an abstract handler: onSuccess goes
 * to handleResult, onError to handleError and onFinish to handleEmpty. A call already on the main
 * thread runs the handler directly and synchronously, and a call from any other thread is posted
 * to the Handler given at construction. The entry points are final so subclasses cannot bypass
 * this routing.
 */
package com.bravonex.app.store;

import android.os.Handler;
import android.os.Looper;

import com.bravonex.baselib.resources.ResourceCallback2;

public abstract class MainThreadResultCallback<T> implements ResourceCallback2<T> {
    private Handler handler;

    public abstract void handleResult(T data);
    public abstract void handleError(int error, Exception e);
    public abstract void handleEmpty();

    public MainThreadResultCallback(Handler handler) {
        this.handler = handler;
    }

    private boolean isMainThread() {
        // The Handler's looper is not consulted; the direct path is taken only on the main thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    @Override
    public final void onSuccess(T o) {
        if (isMainThread()) {
            handleResult(o);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleResult(o);
                }
            });
        }
    }

    @Override
    public final void onError(int error, Exception e) {
        if (isMainThread()) {
            handleError(error, e);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleError(error, e);
                }
            });
        }
    }

    @Override
    public final void onFinish() {
        if (isMainThread()) {
            handleEmpty();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleEmpty();
                }
            });
        }
    }
}
