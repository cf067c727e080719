/*
 * Decodes video frames through a NativeDecoder on a dedicated thread and hands each frame's three
 * plane buffers to a FrameRenderer, gated by a LatchGate and paced by a PlaybackClock. prepare
 * opens the stream, reads its size and color format, and times a short decode burst. start then
 * queues a seek to the clamped range start and launches the loop. Seeks, pauses, flushes and
 * queued releases are run by the decoding thread between frames, and the loop blocks on the shared
 * pauseLock while paused. Reaching rangeEnd, maxTime or the end code pauses playback and notifies
 * the FrameCallback.
 */
package com.bravonex.app.release.decoder;

import android.os.Process;
import android.os.SystemClock;

import com.bravonex.amf.NativeDecoder;
import com.bravonex.app.release.aspect.LatchGate;
import com.bravonex.app.release.codec.FrameRenderer;
import com.bravonex.baselib.util.AppLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public final class VideoDecoder implements LayoutMetrics {
    private static String TAG = VideoDecoder.class.getSimpleName();

    private static final String THREAD_NAME = TAG + "_VideoThread";
    private static final String LOG_LABEL = THREAD_NAME + "]";
    private static final String SEEK_LABEL = "[" + TAG + "_Seek]";

    private String source;
    private GridLayoutBase.FrameCallback completionListener;
    private PlaybackController.PlaybackClock frameListener;
    private long rangeStart, rangeEnd, maxTime;
    private int probeFrames;
    private long timeOffset;
    private NativeDecoder codec;
    private int width = 0;
    private int height = 0;
    private int frameCounter;
    /**
     * These defaults stay when there is no frame sink, because prepare fills the fields only after
     * opening the stream.
     */
    private float frameRate = 2;
    private int colorFormat = -2;
    private boolean paused = false;
    private final Queue<Runnable> pendingTasks = new LinkedList<>();

    protected boolean released = false;
    private Thread thread;

    /**
     * Three direct plane buffers, allocated once from the prepared width and height and reused by
     * every decode.
     */
    private ByteBuffer[] frameBuffers = null;

    private FrameRenderer frameSink;

    private LatchGate outputSink;

    private Object pauseLock;

    public VideoDecoder(String source,
                        GridLayoutBase.FrameCallback completionListener,
                        PlaybackController.PlaybackClock frameListener,
                        long rangeStart,
                        long rangeEnd,
                        int probeFrames,
                        long timeOffset,
                        long maxTime,
                        FrameRenderer frameSink,
                        Object pauseLock) {
        this.source = source;
        this.completionListener = completionListener;
        this.frameListener = frameListener;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.probeFrames = probeFrames;
        this.timeOffset = timeOffset;
        this.maxTime = maxTime;
        this.frameSink = frameSink;
        this.pauseLock = pauseLock;
    }

    @Override
    public void prepare() throws IOException {
        codec = new NativeDecoder();

        if (frameSink != null) {
            codec.openVideo(source);
            codec.prepareVideo();

            width = codec.getVideoWidth();
            height = codec.getVideoHeight();

            colorFormat = codec.getColorFormat();
            frameRate = measureFrameRate();
        }
    }

    @Override
    public void setRange(long start, long end) {
        rangeStart = start;
        rangeEnd = end;
    }

    @Override
    public void start(boolean startAsPause) {
        frameCounter = 0;
        paused = startAsPause;
        thread = new Thread(() -> runVideoThread(), THREAD_NAME);
        // seek to first frame before starting
        if (!startAsPause) {
            // Clamps the start like the audio start. With rangeEnd 9000 and maxTime 7000,
            // rangeStart -200 gives 0, and rangeStart 9500 gives 9000 and then 7000. Only the
            // fully clamped finalLowerBound2 is used for the seek.
            long lowerBound = Math.max(rangeStart, 0);
            lowerBound = Math.min(lowerBound, rangeEnd);
            long finalLowerBound = lowerBound;
            lowerBound = Math.min(lowerBound, maxTime);
            long finalLowerBound2 = lowerBound;
            // Posted rather than run here, so the seek is the first task the decoding thread runs.
            post(() -> seekToTime(finalLowerBound, finalLowerBound2));
        }
        if (thread != null) {
            thread.start();
        }
    }

    private void runVideoThread() {
        try {
            // video decoding runs at display thread priority
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DISPLAY);
            decodeLoop();
        } catch (Exception e) {
            AppLog.debug("video decoding thread launched exception! " + e);
            e.printStackTrace();
        }

        // Called once the loop returns or throws.
        if (completionListener != null) {
            completionListener.onStart();
        }
    }

    private void seekToTime(long lowerBound, long upperBound) {
        seekAndRender(upperBound, true);
    }

    @Override
    public void attachBuffer(LatchGate sink) {
        this.outputSink = sink;
    }

    @Override
    public long getCurrentTime() {
        return codec != null ? codec.getVideoTimestamp() : 0;
    }

    @Override
    public boolean isInState(Thread.State state) {
        return thread != null && thread.getState() == state;
    }

    @Override
    public void resume() {
        // Only clears the flag. The loop leaves its wait when pauseLock is notified.
        paused = false;
    }

    @Override
    public boolean isPlaying() {
        return !paused;
    }

    @Override
    public void pause() {
        post(() -> doPause());
    }

    private void doPause() {
        // Pauses the clock only on the change from playing to paused.
        if (!paused && frameListener != null) {
            frameListener.pause();
        }
        paused = true;
    }

    private void seekAndRender(long time, boolean withMeta) {
        // Seeks and flushes here; decodeUntil then seeks to the same time again before decoding.
        codec.seekVideo(time);
        codec.flushVideo();

        decodeUntil(time, new PlaybackController.FrameSink() {
            @Override
            public void onFrame(long timeUs, int frameIndex, ByteBuffer[] datas, boolean eos) {
                if (completionListener != null) {
                    completionListener.onFrame(timeUs, eos);
                }
                // With withMeta false, the sink gets null instead of the frame time.
                frameSink.onFrame(0, datas, withMeta ? timeUs : null);
                frameCounter = 0;
                if (frameListener != null) {
                    frameListener.seekTo(timeUs, eos);
                }
            }

            @Override
            public void onTimestamp(long timeUs) {
            }
        });
    }

    @Override
    public void seekTo(long seekTime, boolean seekToKeyFrame) {
        synchronized (pendingTasks) {
            // The key-frame flag is passed as withMeta, so it decides whether the rendered seek
            // frame carries its timestamp.
            pendingTasks.offer(() -> seekAndRender(seekTime, seekToKeyFrame));
        }
    }

    @Override
    public void release(GridLayoutBase.ReleaseCallback callback) {
        releaseAsync(callback);
    }

    private void releaseAsync(final GridLayoutBase.ReleaseCallback callback) {
        // If the thread never started or has finished, release runs on the caller's thread;
        // otherwise it is queued for the decoding thread.
        if (thread == null || !thread.isAlive()) {
            doRelease(callback);
            return;
        }

        post(() -> doRelease(callback));
    }

    private void doRelease(final GridLayoutBase.ReleaseCallback callback){
        if (codec != null) {
            // A codec failure during release is logged, and the rest of the release still runs.
            try {
                codec.flushVideo();
                codec.releaseVideo();
            } catch (Exception ex) {
                AppLog.debug(LOG_LABEL + " got exception from codec release...");
            }
            codec = null;
        }

        // Clears leftover tasks, then sets released so the loop returns at its next check.
        pendingTasks.clear();

        released = true;

        if (callback != null) {
            callback.onReleased();
        }
    }

    @Override
    public void flush() {
        post(() -> {
            if (codec != null) codec.flushVideo();
        });
    }

    @Override
    public void post(Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.offer(runnable);
        }
    }

    /**
     * video decoding and rendering thread
     * @return  true when the loop exits.
     */
    private boolean decodeLoop() {
        for (;;) {
            // run pending tasks
            runPendingTasks();
            // wait while paused
            synchronized (pauseLock) {
                while (paused) {
                    try {
                        pauseLock.wait();
                        // run tasks on resume
                        runPendingTasks();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            // quit when decoder is released
            if (released) {
                return true;
            }

            // decode a frame
            // make multiple buffers for YUV colors
            if (frameBuffers == null) {
                // Allocated here only if measureFrameRate in prepare has not already done so.
                frameBuffers = allocateBuffers(codec.getColorFormat(), width, height);
            }
            // A result of -12 ends the loop, -11 and -22 are logged and the pass retried, and any
            // other result is rendered.
            int len = codec.decodeVideo(frameBuffers);
            long time = codec.getVideoTimestamp();
            if (len == -12) {
                // memory allocation error
                AppLog.debug("ENOMEM error!!! exit...");
                return true;
            } else if (len == -11 || len == -22) {
                AppLog.debug("video decoding error, code = " + len + ", try again...");
            } else {
                try {
                    if (outputSink != null) {
                        // Blocks until the attached gate opens before each frame is shown.
                        outputSink.await();
                    }
                } catch (InterruptedException ex) {
                    AppLog.debug("audio latch is interrupted!");
                }

                if (frameBuffers != null && frameListener != null) {
                    // Then waits for the clock to reach this frame's time, so frames follow the
                    // playback pace.
                    frameListener.waitForFrame(time);
                }

                frameCounter++;

                if (completionListener != null) {
                    completionListener.onProgress(time);
                }
                if (frameSink != null) {
                    frameSink.onFrame(0, frameBuffers, time);
                }

                // Range end: reset the count, flush, signal onPause, pause this loop, resume the
                // clock and signal onStop, in that order.
                if (    len == -541478725
                        || time > rangeEnd) {
                    // reach end of stream
                    frameCounter = 0;
                    codec.flushVideo();

                    if (completionListener != null) {
                        completionListener.onPause();
                    }

                    paused = true;
                    if (frameListener != null) {
                        frameListener.resume();
                    }

                    if (completionListener != null) {
                        completionListener.onStop();
                    }
                }
            }
        }

    }

    /**
     * Decodes from a seek to timeUs and stops at the first frame whose timestamp reaches timeUs,
     * rangeEnd or maxTime, or at the end code. Earlier frames go to the frame sink as they decode.
     * For a target of 3000 with frames at 2900, 2950 and 3010, the first two are passed on, and
     * 3010 is given to callback and returned.
     */
    private long decodeUntil(long timeUs, PlaybackController.FrameSink callback) {
        if (frameBuffers == null) {
            frameBuffers = allocateBuffers(codec.getColorFormat(), width, height);
        }

        long curTime = 0;
        boolean skipFlag = false;
        boolean eosFlag = false;
        boolean bound = false;

        codec.seekVideo(timeUs);

        int len = codec.decodeVideo(frameBuffers);

        while (true) {
            curTime = codec.getVideoTimestamp();
            skipFlag = curTime >= timeUs;
            eosFlag = curTime >= rangeEnd;
            bound = curTime >= maxTime;
            boolean eos = len == -541478725;

            // stop at the first frame at or after the requested time
            if (skipFlag || bound || eosFlag || eos) {
                break;
            }

            // render skip frames
            if (bound) {
                if (completionListener != null) {
                    completionListener.onProgress(maxTime);
                }
            }
            frameSink.onFrame(0, frameBuffers, bound ? maxTime : null);

            // decode next frame
            len = codec.decodeVideo(frameBuffers);
        }

        if (completionListener != null) {
            completionListener.onProgress(curTime);
        }

        if (callback != null) {
            callback.onFrame(curTime, 0,
                    frameBuffers,
                    eosFlag || bound || len == -541478725 /*end of stream*/);
        }

        // Ending here flushes and notifies like the end of the loop, but leaves paused unchanged.
        if (    bound
                || eosFlag
                || len == -541478725) {
            frameCounter = 0;
            codec.flushVideo();

            if (completionListener != null) {
                completionListener.onPause();
            }

            if (frameListener != null) {
                frameListener.resume();
            }

            if (completionListener != null) {
                completionListener.onStop();
            }
        }

        return curTime;
    }

    /**
     * Sizes three planes. A 1280x720 frame gives 921600 bytes for the first plane and 460800 for
     * each of the other two.
     */
    private ByteBuffer[] allocateBuffers(int colorSpace, int width, int height) {
        int size = width * height;
        // one full-size plane buffer and two half-size plane buffers
        ByteBuffer[] buffers = new ByteBuffer[3];
        buffers[0] = ByteBuffer.allocateDirect(size);
        buffers[1] = ByteBuffer.allocateDirect(size / 2);
        buffers[2] = ByteBuffer.allocateDirect(size / 2);
        return buffers;
    }

    /**
     * Estimates decode speed in wall-clock time. It seeks to the clamped range start, decodes up
     * to probeFrames frames (30 when probeFrames is not positive) and divides by the elapsed
     * milliseconds, so 30 frames in 500 ms gives 60. The interval is floored at 1 ms to avoid
     * division by zero, and the codec is flushed afterwards.
     */
    private float measureFrameRate() {
        if (frameBuffers == null) {
            frameBuffers = allocateBuffers(codec.getColorFormat(), width, height);
        }

        long probeTime = Math.max(rangeStart, 0);
        probeTime = Math.min(probeTime, rangeEnd);
        probeTime = Math.min(probeTime, maxTime);

        codec.seekVideo(probeTime);

        // decode the first frame
        int len = codec.decodeVideo(frameBuffers);

        int count = probeFrames > 0 ? probeFrames : 30;
        long startTime = SystemClock.elapsedRealtime();
        int decoded = 0;
        for (int i = 0; i < count; i++) {
            long time = codec.getVideoTimestamp();
            boolean eosFlag = time >= maxTime;
            boolean eos = len == -541478725;
            // Stops early at maxTime or the end code, so fewer frames may be counted.
            if (eosFlag || eos) {
                break;
            }
            len = codec.decodeVideo(frameBuffers);
            decoded++;
        }
        long interval = SystemClock.elapsedRealtime() - startTime;
        codec.flushVideo();

        return (float) (decoded * 1000) / Math.max(interval, 1);
    }

    /**
     * Runs every queued task under the queue's monitor and then clears them all; a post from
     * another thread waits until the batch is done.
     */
    private void runPendingTasks() {
        // run pending tasks with lock
        synchronized (pendingTasks) {
            for (Runnable runnable : pendingTasks) {
                runnable.run();
            }
            pendingTasks.clear();
        }
    }

    @Override
    public int getColorFormat() {
        // Color format read in prepare; it stays -2 when no frame sink was given.
        return colorFormat;
    }

    @Override
    public float getFrameRate() {
        return frameRate;
    }
}
