/*
 * Runs a self-timer countdown on the main thread's message queue and reports onStart, one onTick
 * per second, then onFinished or onCancelled to a listener. The period comes from a wrapping list
 * of three modes, which starts at the index stored in app preferences and is advanced by nextMode.
 * start, stop and nextMode change the running flag under lock, while CountdownHandler steps
 * through START, TICK and FINISH and clears running when the countdown finishes.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.util.AppLog;

import java.util.ArrayList;

public class SelfTimerController {
	private static final String TAG = SelfTimerController.class.getSimpleName();
    /**
     * Each TICK carries the remaining milliseconds and schedules the next one 1000 ms later; a
     * period of 3000 yields ticks of 3000, 2000, 1000 and 0, then FINISH. The count reaches
     * exactly 0 because every period is a multiple of 1000. FINISH is queued before onTick(0) runs
     * but is handled after it.
     */
    private class CountdownHandler extends Handler{
        public CountdownHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    sendMessage(obtainMessage(MSG_TICK, modes.getCurrent().getPeriod()));    // tick at once
                    if (listener != null) {
                        listener.onStart(modes.getCurrent().getPeriod());
                    }
                    break;
                case MSG_TICK:
                    if (msg.obj instanceof Long) {
                        long cd = (Long) msg.obj;
                        if (cd == 0L) {
                            sendMessage(obtainMessage(MSG_FINISH));
                        } else {
                            sendMessageDelayed(obtainMessage(MSG_TICK, cd - 1000), 1000);
                        }
                        if (listener != null) {
                            listener.onTick(cd);
                        }
                    }
                    break;
                case MSG_FINISH:
                    running = false;
                    if (listener != null) {
                        listener.onFinished();
                    }
                    break;
                default:
                    AppLog.debug("unknown msg id " + msg.what + " in " + TAG);
                    break;
            }
        }
    }

    private static final int MSG_START = 1000;
    private static final int MSG_TICK = 1001;
    private static final int MSG_FINISH = 1002;

	/**
	 * Indices wrap by modulo, so with three modes getModeAt(4) returns the mode at position 1; an
	 * empty list makes the modulo throw ArithmeticException.
	 */
	private class SelfTimerModeList extends ArrayList<SelfTimerMode> {
        private SelfTimerMode currentMode = SelfTimerMode.SELF_TIMER_DISABLED;

        @Override
        public void add(int index, SelfTimerMode value) {
            insertModeAt(index, value);
        }

        @Override
        public SelfTimerMode get(int index) {
            return getModeAt(index);
        }

        @Override
        public SelfTimerMode set(int index, SelfTimerMode value) {
            return setModeAt(index, value);
        }
        
		/**
		 * add(E) isn't overridden, so modes are appended in the given order. An index that still
		 * fails after wrapping, such as a negative stored preference (-1 % 3 is -1), throws inside
		 * the try and leaves SELF_TIMER_DISABLED as the current mode.
		 */
		public SelfTimerModeList(int index, SelfTimerMode[] arrayOfSelfTimerMode) {
            for (SelfTimerMode mode : arrayOfSelfTimerMode) {
                add(mode);
            }
            try{
            	this.currentMode = getModeAt(index);
            }catch(Exception e){
            	
            }
		}
		
		public SelfTimerMode getModeAt(int index) {
			return super.get(index % size());
		}
		
		public SelfTimerMode setModeAt(int index, SelfTimerMode value) {
			return super.set(index % (size() + 1), value);
		}
		
		public void insertModeAt(int index, SelfTimerMode value) {
			super.add(index % (size() + 1), value);
		}
		
		public SelfTimerMode getCurrent() {
			return this.currentMode;
		}
		
		/**
		 * Steps from the current mode's own index, which matches its list position because the
		 * list is built from values() with indices 0, 1 and 2; SELF_TIMER_10_SECS (2) wraps to 3 %
		 * 3 = 0, which is SELF_TIMER_DISABLED.
		 */
		public SelfTimerMode advanceMode() {
			this.currentMode = getModeAt((this.currentMode.getIndex() + 1) % size());
			return this.currentMode;
		}
	};
	
	public enum SelfTimerMode {
		SELF_TIMER_DISABLED(0, 0L), SELF_TIMER_3_SECS(1, 3000L), SELF_TIMER_10_SECS(2, 10000L);
		
		private int mIndex;
		private long mPeriod;
		
		SelfTimerMode(int index, long period) {
			mIndex = index;
			mPeriod = period;
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public long getPeriod() {
			return mPeriod;
		}
	}
	
	private Handler handler;
	private boolean running;
	private SelfTimerModeList modes;
	private Object lock;
    private Context context;
    private CountdownListener listener;

	public interface CountdownListener {
        public void onStart(long millis);
        public void onTick(long millis);
        public void onFinished();
        public void onCancelled();
	}
	
    public SelfTimerController(Context context, CountdownListener listener) {
        this.running = false;
        this.modes = new SelfTimerModeList(AppPreferences.getInstance().getCameraShutterTimerState(), SelfTimerMode.values());
        this.lock = new Object();
        this.context = context;
        this.handler = new CountdownHandler(context.getMainLooper());
        this.listener = listener;
    }
    
	public void start() {
		synchronized (this.lock) {
			// Does nothing for a disabled mode (period 0) or while a countdown is already running;
			// running is set before the message is queued, so a second call is ignored.
			if (!this.running && this.modes.getCurrent().getPeriod() > 0L) {
                this.running = true;
                this.handler.sendMessage(this.handler.obtainMessage(MSG_START));
			}
		}
	}
	
	public void stop() {
		synchronized (this.lock) {
			cancelCountdown();
		}
	}
	
	public boolean isTimerEnabled() {
		return this.modes.getCurrent().getPeriod() != 0L;
	}
	
	public SelfTimerMode getCurrentMode() {
		return this.modes.getCurrent();
	}
	
	public boolean isRunning() {
		synchronized (this.lock) {
			return this.running;
		}
	}
	
	public SelfTimerMode nextMode() {
		synchronized (this.lock) {
			cancelCountdown();
			return this.modes.advanceMode();
		}
	}
	
	/**
	 * Callers hold lock. removeCallbacksAndMessages(null) drops every pending START, TICK or
	 * FINISH on this handler, so no further callback follows onCancelled.
	 */
	private void cancelCountdown() {
		if (this.running) {
			this.handler.removeCallbacksAndMessages(null);
			this.running = false;
            if (this.listener != null) {
                this.listener.onCancelled();
            }
		}
	}
}
