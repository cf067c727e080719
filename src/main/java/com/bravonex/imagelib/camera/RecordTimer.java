/*
 * Tracks recording time against a maximum duration and exposes it as a percentage for views to
 * draw. start resets the clock and asks each registered view to redraw. The caller then drives
 * update, which measures time since start, reports it through onTick, and once progress passes 100
 * fires onComplete and stops. hasMinElapsed and getRemainingBeforeMinimum compare the last
 * measured elapsed value with a 3-second minimum, so they reflect the latest update call rather
 * than the current clock.
 */
package com.bravonex.imagelib.camera;

import android.os.SystemClock;
import android.view.View;

import com.bravonex.baselib.proxy.CommonLibrary;

import java.util.ArrayList;

public class RecordTimer {

    private static final String TAG = RecordTimer.class.getSimpleName();
    // 最短录制时长
    private static final long MIN_RECORD_LENGTH_MS = 3000L;
    private boolean stopped = true;
    private long startTime;
    ArrayList<View> views = new ArrayList<>();
    private float progress;
    // 已录像的时长
    private long elapsed = 0;
    private boolean useShortLimit = false;
    private TimerListener listener;

    RecordTimer() {}

    public void setShortLimit(boolean b) {
        useShortLimit = b;
    }

    public long getMaxDuration() {
        // The short limit is 30 seconds; otherwise the cap comes from the shared library setting.
        return useShortLimit ? 30 * 1000L : CommonLibrary.INSTANCE.getMaxRecordDuration();
    }

    public void addView(View view) {
        views.add(view);
    }

    public void clearViews() {
        views.clear();
    }

    public void start() {
        stopped = false;
        progress = 100;
        startTime = SystemClock.uptimeMillis();
        for (View v : views) {
            v.postInvalidate();
        }
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        synchronized (this) {
            this.startTime = startTime;
        }
    }

    public float getProgress() {
        return progress;
    }

    public void update() {
        synchronized (this) {
            // 从开始时间起已录制的时长
            elapsed = SystemClock.uptimeMillis() - startTime;
            if (null != listener) {
                listener.onTick(elapsed);
            }
            // Example: with a 30000 ms cap, 15000 ms elapsed gives 50. Exactly 100 still returns
            // early, so completion needs elapsed above the cap.
            progress = 100.0f * elapsed / getMaxDuration();
            if (Float.compare(progress, 100) <= 0) {
                return;
            }
            if (listener != null) listener.onComplete();
            stopped = true;
        }
    }

    public boolean hasMinElapsed() {
        // Strictly greater: exactly 3000 ms elapsed does not count.
        return elapsed > MIN_RECORD_LENGTH_MS;
    }

    public long getRemainingBeforeMinimum() {
        // Turns negative once the minimum has passed; for example, 3500 ms elapsed gives -500.
        return MIN_RECORD_LENGTH_MS - elapsed;
    }

    public void markComplete() {
        progress = 100;
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    public interface TimerListener {
        void onTick(long elapsed);

        void onComplete();
    }
}
