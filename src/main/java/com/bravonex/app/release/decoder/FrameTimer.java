/*
 * Paces decoded video frames against the system clock. The first frame after a reset anchors wall
 * time to its timestamp. Each later frame sleeps until the anchor plus its timestamp gap, then
 * anchor and video time both advance by that gap. Frames more than the late threshold behind are
 * dropped, except that each maxLateFrames-th late frame in a row is rendered. Pause, resume,
 * seekTo and setSpeed all clear the anchor so the next frame re-anchors; speed is fixed at 1 and
 * the clock reports 0 as its current time.
 */
package com.bravonex.app.release.decoder;

import com.bravonex.baselib.util.AppLog;

public class FrameTimer implements PlaybackController.PlaybackClock {

    // the late threshold spans NUMERATOR frame durations
    private static int NUMERATOR = 5;
    /**
     * Divides the frame rate to give the late-frame limit, e.g. 30 fps allows 6.
     */
    private static int DENOMINATOR = 5;
    private static int DEFAULT_FRAME_RATE = 30;

    private int maxLateFrames;
    private int lateCount;

    private int frameRate = DEFAULT_FRAME_RATE;
    private long frameDurationUs;
    /**
     * Wall-clock microseconds at which the last paced frame was due; 0 means not anchored.
     */
    private long anchorTime;
    /**
     * Video timestamp paired with anchorTime.
     */
    private long videoTime;
    private boolean seekPending;

    public FrameTimer() {
        frameDurationUs = computeFrameDurationUs();
        maxLateFrames = 10;
        lateCount = 0;
    }

    @Override
    public boolean waitForFrame(long videoTimestamp) {
        // Sets the initial anchorTime if necessary and determines whether the
        // frame should be dropped or not.
        boolean render = true;
        // An unset anchor (first frame, or after pause, resume, seek or speed change) renders at
        // once and records the pairing.
        if (anchorTime == 0L) {
            anchorTime = System.nanoTime() / 1000L;
            videoTime = videoTimestamp;
        } else {
            // A pending seek treats the incoming frame as one 33333 us interval after the previous
            // one.
            if (seekPending) {
                videoTime = videoTimestamp - 33333L;
                seekPending = false;
            }
            long delta = videoTimestamp - videoTime; //current frame and previous frame

            // A backward timestamp is dropped and its delta forced to 0, so the anchor does not
            // move.
            if (delta < 0) {
                AppLog.debug("Weird, video times went backward");
                render = false;
                delta = 0;
            } else if (delta == 0) {
                AppLog.debug("Warning: current frame and previous frame had same timestamp");
                render = false;
            } else if (delta > 10000000) {
                delta = 5000000;
            }
            long desiredTime = anchorTime + delta;
            long nowTime = System.nanoTime() / 1000L; //now
            // The threshold is frameDurationUs, e.g. 5 × 33333 = 166665 us at 30 fps; a frame due
            // further in the past than that counts as late.
            if (nowTime - desiredTime > frameDurationUs) {
                // Skip frame if we start getting behind.
                if (++lateCount == maxLateFrames) {
                    // After maxLateFrames late frames in a row, render one anyway.
                    lateCount = 0;
                    render = true;
                } else {
                    render = false;
                }
            } else {
                // An on-time frame restarts the consecutive late count.
                lateCount = 0;
            }

            // Sleep until the frame's presentation time is reached.
            while (nowTime < desiredTime - 100) {
                long uSecToWait = desiredTime - nowTime;
                // Sleeps in slices of at most 0.5 s, rereading the clock each pass, and stops
                // within 100 us of the target.
                if (uSecToWait > 500000) {
                    uSecToWait = 500000;
                }
                try {
                    long preSleep = System.nanoTime();
                    // Splits microseconds into milliseconds plus leftover nanoseconds, e.g. 1500
                    // us sleeps 1 ms and 500000 ns.
                    Thread.sleep(uSecToWait / 1000, ((int) (uSecToWait % 1000)) * 1000);
                    long postSleep = System.nanoTime();
                } catch (InterruptedException ie) {
                    // ignore
                }
                nowTime = System.nanoTime() / 1000L;
            }

            // Advances by the timestamp gap, not by the actual wake time, so a late frame stays
            // late in the next comparison.
            anchorTime += delta;
            videoTime += delta;
        }
        return render;
    }

    public void setFrameRate(int fps) {
        // A zero rate falls back to 30 fps.
        frameRate = (fps == 0) ? DEFAULT_FRAME_RATE : fps;
        frameDurationUs = computeFrameDurationUs();
        // e.g. 60 fps gives a limit of 12 consecutive late frames.
        maxLateFrames = computeLateLimit();
    }

    private long computeFrameDurationUs() {
        return (long) (NUMERATOR * getSpeed()) * (1000000L / (long) (frameRate * getSpeed()));
    }

    private int computeLateLimit() {
        return frameRate / DENOMINATOR;
    }

    @Override
    public float getSpeed() {
        return 1.0f;
    }

    @Override
    public void setSpeed(float speed) {
        // Forces the next frame to re-anchor at the new rate.
        anchorTime = 0L;
        frameDurationUs = computeFrameDurationUs();
    }

    @Override
    public void onFrameRendered(long videoTimestamp) {
    }

    @Override
    public long getCurrentTime() {
        return 0L;
    }

    @Override
    public void pause() {
        anchorTime = 0;
    }

    @Override
    public void resume() {
        anchorTime = 0;
    }

    @Override
    public void seekTo(long videoTime, boolean isAccurate) {
        anchorTime = 0;
    }

    @Override
    public void release() {
    }
}
