/*
 * Base for handlers whose messages always run on the main thread; because handleMessage is final,
 * subclasses implement onHandleMessage instead.
 */
package com.bravonex.cloudlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A main-thread handler that passes each message to onHandleMessage; it holds only the application context. */
public abstract class BaseHandler extends Handler {
    protected final Context appContext;

    public BaseHandler(Context context) {
        super(Looper.getMainLooper());
        // Only the application context is kept, so queued messages never hold on to the activity
        // or view that created the handler.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message msg) {
        onHandleMessage(msg);
    }

    public abstract void onHandleMessage(Message msg);
}
