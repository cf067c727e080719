/*
 * Provides one shared background thread with a message loop that runs posted tasks in order. The
 * thread starts only on the first post or cancel, and both calls go through one Handler bound to
 * its Looper.
 */
package com.bravonex.baselib;

import android.os.Handler;
import android.os.HandlerThread;

import com.bravonex.baselib.util.Singleton;

import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundThread extends HandlerThread {

  private static Singleton<BackgroundThread> instance = new Singleton<BackgroundThread>() {
    @Override
    protected BackgroundThread create() {
      return createInstance();
    }

    protected BackgroundThread createInstance() {
      return new BackgroundThread();
    }
  };

  /**
   * Records a successful start so that building the Handler later does not call start() a second
   * time, which a thread does not allow.
   */
  private AtomicBoolean started = new AtomicBoolean(false);

  private Handler handler;

  public BackgroundThread() {
    //The HandlerThread is not started until someone try to use it
    super("CommonAsyncThread", 0);
  }

  public static BackgroundThread getInstance() {
    return instance.get();
  }


  /**
   * Synchronized together with post and cancel, so the thread is started and the Handler built at
   * most once. getLooper blocks until the started thread has prepared its Looper.
   */
  private synchronized void ensureHandler() {
    if (handler == null) {
      try {
        if (!started.get()) {
          start();
          started.set(true);
        }
      } catch (Throwable e) {
        // Ignored: start() throws if the thread is already running
      }
      handler = new Handler(getLooper());
    }
  }

  public synchronized void post(Runnable runnable) {
    ensureHandler();
    handler.post(runnable);
  }

  public synchronized void cancel(Runnable runnable) {
    ensureHandler();
    handler.removeCallbacks(runnable);
  }
}
