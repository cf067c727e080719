/*
 * Bound service that runs FFmpeg command arrays sent by a client through a Messenger and streams
 * the run's events back. Message code 0 carries the commands and a timeout in its data bundle and
 * starts an FFmpegRunner; code 1 ends this process. Replies go to the replyTo of the latest code-0
 * message, using 16 for start, 18 for progress, 19 for error and 17 for completion, the codes
 * AMFServiceClient's handler expects.
 */
package com.bravonex.ffmpeg;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.util.AppLog;

public class AMFService extends Service{
    private Messenger serviceMessenger;
    private Messenger clientMessenger;

    /**
     * The no-argument Handler binds to the looper of the creating thread, the main thread for a
     * service, so requests are handled there one at a time.
     */
    private Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // execute commands
                case 0:
                    // Overwrites any earlier client, and sendMessage reads this field at send
                    // time, so a second request also redirects the remaining replies of a run
                    // still going.
                    clientMessenger = msg.replyTo;
                    Bundle cmdDta = msg.getData();
                    String[] commands = cmdDta.getStringArray("commands");
                    // A fresh runner is used for every request, with the timeout in seconds that
                    // the request carries.
                    new FFmpegRunner().execute(commands, new DisposableObserverBase() {
                        @Override
                        public void onNext(Object info) {
                            sendUpdate((String)info);
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            AMFService.this.sendMessage(Message.obtain(null, 16));
                        }

                        public void sendUpdate(String info){
                            if (!TextUtils.isEmpty(info)){
                                Bundle bundle = new Bundle();
                                bundle.putString("update_message", info);
                                // The bundle goes into obj rather than setData, and the client
                                // reads msg.obj for codes 18 and 19.
                                AMFService.this.sendMessage(Message.obtain(null, 18, bundle));
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Bundle bundle = new Bundle();
                            // With no throwable message the key is left out, so the client's
                            // getString yields null.
                            if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())){
                                bundle.putString("error_message",throwable.getMessage());
                            }
                            AMFService.this.sendMessage(Message.obtain(null, 19, bundle));
                        }

                        @Override
                        public void onComplete() {
                            AMFService.this.sendMessage(Message.obtain(null, 17));
                        }
                    }, cmdDta.getInt("timeout"));
                    break;
                // cancel: kill the whole service process
                case 1:
                    try {
                        // Ending the process stops any running command, so the client gets neither
                        // a completion nor an error reply.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    } catch (Exception e) {
                        AppLog.error("Failed to exit");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate so that the binder returned by onBind exists before any client
        // connects.
        serviceMessenger = new Messenger(commandHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // With the field cleared, later sendMessage calls drop their messages.
        clientMessenger = null;
        super.onDestroy();
    }

    private void sendMessage(Message msg) {
        // Replies are dropped until a client has sent a request; a failed send is only printed.
        if (null != clientMessenger && null != msg) {
            msg.replyTo = serviceMessenger;
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY means the system does not recreate the service after killing it when it
        // was started rather than only bound.
        return Service.START_NOT_STICKY;
    }
}
