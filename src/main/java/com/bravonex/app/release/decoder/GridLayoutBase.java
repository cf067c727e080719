/*
 * Contract for a media decoder run on its own thread and driven by the playback controller. The
 * controller prepares and starts it, steers it through pause, seek and range changes, hands it
 * work to run, queries its thread state, and releases it asynchronously. Callbacks report frames,
 * progress and play state back.
 */
package com.bravonex.app.release.decoder;

import com.bravonex.app.release.aspect.LatchGate;

import java.io.IOException;

public interface GridLayoutBase {
    interface FrameCallback {
        void onStart();

        void onProgress(long progress);

        void onFrame(long videoTime, boolean end);

        void onPause();

        void onStop();

    }

    interface StateCallback {
        void onStart();

        void onEnd();
    }

    interface ReleaseCallback {
        void onReleased();
    }

    void prepare() throws IOException;

    void start(boolean startPaused);

    void seekTo(long timeUs, boolean enhanced);

    void setRange(long startTime, long endTime);

    void pause();

    void resume();

    boolean isPlaying();

    /**
     * The controller passes one latch to both the video and audio decoder when audio exists.
     */
    void attachBuffer(LatchGate latch);

    long getCurrentTime();

    /**
     * The controller checks this for WAITING while stopping and for TERMINATED before waking
     * threads.
     */
    boolean isInState(Thread.State state);

    void post(Runnable action);

    void release(ReleaseCallback callback);

    void flush();
}
