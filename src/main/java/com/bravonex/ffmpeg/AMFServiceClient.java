/*
 * Binds to AMFService, sends one command array with a timeout once connected, and turns the
 * service's numeric replies into calls on a DisposableObserverBase. execute stores the commands,
 * timeout and callback and then binds; onServiceConnected sends them with a Messenger on
 * replyHandler as the reply address. An error or completion reply unbinds, and cancel sends the
 * kill message and unbinds. Unbinding clears the connection and the context reference, so one
 * instance serves a single run.
 */
package com.bravonex.ffmpeg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bravonex.baselib.DisposableObserverBase;

import java.lang.ref.WeakReference;

public class AMFServiceClient {
    /**
     * A weak reference keeps the client from holding the context alive; once it is cleared,
     * execute reports an error instead of binding.
     */
    private WeakReference<Context> contextRef;
    private DisposableObserverBase<String> callback;
    private Messenger serviceMessenger;
    private Messenger clientMessenger;
    private String[] commands;
    private int timeoutInSecond;

    /**
     * Created with the no-argument constructor, so replies and callback calls run on the looper of
     * the thread that built this client.
     */
    private Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj holds the Bundle the service attached for codes 18 and 19 and is null for 16 and
            // 17.
            Bundle bundle = (Bundle) msg.obj;
            switch (msg.what) {
                // started
                case 16:
                    if (callback != null){
                        callback.onStart();
                    }
                    break;
                // progress update
                case 18:
                    String update = bundle.getString("update_message");
                    if (callback != null){
                        callback.onNext(update);
                    }
                    break;
                // failed
                case 19:
                    String error = "";
                    if (bundle != null){
                       error =  bundle.getString("error_message");
                    }
                    if (callback != null){
                        // The exception's message is "" when no bundle came and null when the
                        // bundle lacks the key.
                        callback.onError(new RuntimeException(error));
                    }
                    // Unbinding after a final event lets the system destroy the service once no
                    // client is bound and it was never started.
                    unbind();
                    break;
                // completed
                case 17:
                    if (callback != null){
                        callback.onComplete();
                    }
                    unbind();
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The commands and the timeout are stored by execute before binding, so they are
            // available here and are sent at once.
            serviceMessenger = new Messenger(iBinder);
            // Used by sendMessage as replyTo, so the service learns where to send its replies.
            clientMessenger = new Messenger(replyHandler);

            Message message = Message.obtain(null, 0);
            Bundle bundle = new Bundle();
            bundle.putStringArray("commands", commands);
            bundle.putInt("timeout", timeoutInSecond);
            message.setData(bundle);
            sendMessage(message);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Later sendMessage calls, including cancel's, do nothing once this is cleared.
            serviceMessenger = null;
        }
    };

    public AMFServiceClient(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public void execute(String[] cmds, DisposableObserverBase<String> ob, int timeoutInSecond){
        commands = cmds;
        this.timeoutInSecond = timeoutInSecond;
        callback = ob;
        // After unbind contextRef is null, so calling execute again on the same instance reports
        // the NullPointerException.
        Context context = contextRef == null ? null : contextRef.get();
        if (context == null) {
            // The callback is already stored, but without a context nothing is bound or sent.
            ob.onError(new NullPointerException("Context is null!"));
            return;
        }
        Intent startIntent = new Intent(context, AMFService.class);
        try {
            // Exceptions thrown by bindService are passed to the observer's onError.
            context.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            ob.onError(e);
        }
    }

    public void cancel() {
        // Code 1 makes the service end its process, so no completion or error reply follows.
        Message message = Message.obtain(null, 1);
        sendMessage(message);
        // If the connection is not yet made, serviceMessenger is null, the cancel message is
        // dropped, and unbinding still goes ahead.
        unbind();
    }

    private void sendMessage(Message msg) {
        // Messages sent before onServiceConnected are dropped.
        if (null != serviceMessenger && null != msg) {
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    private void unbind(){
        Context context = contextRef == null ? null : contextRef.get();
        // Only the first call unbinds: serviceConnection is nulled below, so a later call such as
        // cancel after completion skips unbindService.
        if (context != null && null != serviceConnection) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                // do nothing
            }
            contextRef = null;
        }
        serviceConnection = null;
    }
}
