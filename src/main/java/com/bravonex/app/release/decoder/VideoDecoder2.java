/*
 * Decodes the first video track of a file with MediaCodec straight to a FrameRenderer's Surface on
 * a dedicated thread. Each frame is paced by a PlaybackClock and held at a LatchGate before
 * rendering. prepare builds the extractor and codec; start takes the input buffers, posts a seek
 * to the clamped range start unless starting paused, and launches the thread. Seeks run on the
 * decode thread through seekInternal, which uses decodeUntil to decode from the previous sync
 * sample up to the target. Intermediate frames are rendered on the way, and the target frame goes
 * to a FrameSink that reports it to the listener and the clock. Passing rangeEnd or reaching end
 * of stream flushes the codec, sets paused and fires onPause and onStop.
 */
package com.bravonex.app.release.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Process;

import com.bravonex.app.release.aspect.LatchGate;
import com.bravonex.app.release.codec.FrameRenderer;
import com.bravonex.app.release.codec.MediaCodecRenderer;
import com.bravonex.app.release.decoder.PlaybackController.FrameSink;
import com.bravonex.app.release.decoder.PlaybackController.PlaybackClock;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class VideoDecoder2 implements LayoutMetrics {
    private static final String TAG = VideoDecoder2.class.getSimpleName();
    private static final String THREAD_NAME = TAG + "_VideoThread";

    private static final String LOG_PREFIX = "[" + THREAD_NAME + "]";
    private static final String SEEK_LOG_PREFIX = "[" + TAG + "_Seek]";

    private File sourceFile;
    /**
     * Gets onProgress for each frame, onFrame for each seek frame, onPause and onStop at the range
     * end, and onStart when the decode thread finishes.
     */
    private FrameCallback listener;
    private PlaybackClock frameListener;
    private long rangeStart;
    private long rangeEnd;
    private int frameRate;
    private long firstSampleTime;
    private long lastFrameUs;
    private LatchGate renderSink;

    private MediaExtractor extractor = null;
    private MediaCodec codec = null;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] inputBuffers;

    private boolean paused = false;

    /**
     * Counts frames shown by the playback loop; it is reset on start, after a seek frame and at
     * the range end.
     */
    private int frameCount;

    private final Queue<Runnable> pendingTasks = new LinkedList<>();

    protected boolean finished = false;

    /**
     * The codec renders into this renderer's Surface; decoded buffers are handed to it by output
     * index through onFrame.
     */
    private FrameRenderer surface;
    private Object lock;
    private Thread decodeThread;
    /**
     * Stays 0 when the track format carries no color format.
     */
    private int colorFormat;

    public VideoDecoder2(String filePath, FrameCallback listener, PlaybackClock clock,
                         long rangeStart, long rangeEnd, int frameRate, long firstSampleTime, long lastFrameUs,
                         FrameRenderer surface, Object lock) {
        this.sourceFile = new File(filePath);
        this.listener = listener;
        this.frameListener = clock;

        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.frameRate = frameRate;
        this.firstSampleTime = firstSampleTime;
        this.lastFrameUs = lastFrameUs;
        this.surface = surface;
        this.lock = lock;
    }

    @Override
    public void prepare() throws IOException {
        synchronized (this) {
            // An unreadable file leaves the codec null, so start returns early.
            if (!sourceFile.canRead()) {
                AppLog.debug("Unable to read " + sourceFile);
                return;
            }

            extractor = new MediaExtractor();
            extractor.setDataSource(sourceFile.toString());

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);

                if (!mimeType.startsWith("video/")) {
                    continue;
                }

                extractor.selectTrack(i);

                try {
                    // Track formats from the extractor may lack this key; the failure is logged
                    // and decoding goes on.
                    colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                } catch (Throwable t) {
                    AppLog.debug("Unable to get video color format!");
                }

                try {
                    codec = MediaCodec.createDecoderByType(mimeType);
                    // Output goes to the Surface, so decoded frames are never copied into this
                    // class.
                    codec.configure(format, surface.getSurface(), null, 0);
                } catch (IllegalArgumentException ex) {
                    AppLog.debug("Failed to confugure codec due to illegal arguments! format = "
                            + format + ", surface = " + surface.getSurface());
                    // A configure failure drops the codec and releases the clock; no other track
                    // is tried.
                    codec = null;
                    if (frameListener != null)
                        frameListener.release();
                    return;
                } catch (MediaCodec.CodecException ex) {
                    AppLog.debug("Failed to configure codec!");
                    codec = null;
                    if (frameListener != null)
                        frameListener.release();
                    return;
                }

                // Gives the renderer access to the codec when it is a MediaCodecRenderer.
                if (codec != null && surface instanceof MediaCodecRenderer) {
                    ((MediaCodecRenderer) surface).setCodec(codec);
                }

                break;
            }

            // Also reached when the file has no video/ track.
            if (codec == null) {
                AppLog.debug("video track not found");
                return;
            }

            codec.start();
        }
    }

    @Override
    public void start(boolean paused) {
        synchronized (this) {
            // frameCount and paused are set even when the codec is missing and the method returns.
            frameCount = 0;

            this.paused = paused;

            if (codec == null) return;

            try {
                inputBuffers = codec.getInputBuffers();
            } catch (IllegalStateException ex) {
                AppLog.debug("illegal state exception happens! " + ex);
                if (frameListener != null)
                    frameListener.release();
                return;
            }

            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs the thread at display priority.
                        Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DISPLAY);
                        decodeLoop();
                    } catch (Exception e) {
                        AppLog.debug("video decoding thread launched exception! " + e);
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            }, THREAD_NAME);

            if (!paused) {
                // Same clamp as the audio decoder. With rangeStart -5000 the start is 0; with
                // rangeStart 2500000, rangeEnd 3000000 and lastFrameUs 2000000 it is 2000000.
                final long startPos = Math.min(rangeEnd, Math.max(rangeStart, 0));
                final long startFrom = Math.min(startPos, lastFrameUs);
                // Posted rather than run here, so the seek runs on the decode thread as its first
                // task.
                post(() -> { startAt(startPos, startFrom); } );
            }

            if (decodeThread != null) {
                decodeThread.start();
            }
        }
    }

    private void startAt(long startPos, long startFrom) {
        seekInternal(startFrom, true);
    }

    @Override
    public void setRange(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public void attachBuffer(LatchGate renderSink) {
        synchronized (this) {
            this.renderSink = renderSink;
        }
    }

    @Override public long getCurrentTime() {
        synchronized (this) {
            return (extractor != null) ? extractor.getSampleTime() : 0;
        }
    }

    @Override public boolean isInState(Thread.State s) {
        synchronized (this) {
            return (decodeThread != null && decodeThread.getState() == s);
        }
    }

    @Override
    public void resume() {
        synchronized (this) {
            // Only clears the flag; a waiting decode thread leaves its wait loop only after lock
            // is notified.
            paused = false;
        }
    }

    @Override
    public void pause() {
        post(new Runnable() {
            @Override
            public void run() {
                // The clock is paused only on a playing-to-paused change.
                if (!paused && frameListener != null) {
                    frameListener.pause();
                }

                paused = true;
            }
        });
    }

    @Override
    public boolean isPlaying() {
        synchronized (this) {
            return !paused;
        }
    }

    @Override
    public void seekTo(final long newTimeUs, final boolean seekToTime) {
        synchronized (pendingTasks) {
            pendingTasks.offer(new Runnable() {
                @Override
                public void run() {
                    // A release that already ran turns the seek into a no-op.
                    if (extractor == null) return;

                    // seekToTime decides whether the seek frame reaches the renderer with its real
                    // time or with null.
                    seekInternal(newTimeUs, seekToTime);
                }
            });
        }
    }

    @Override
    public void flush() {
        post(() -> {
            if (codec != null) codec.flush();
        });
    }

    @Override public void post(Runnable r) {
        synchronized (pendingTasks) {
            pendingTasks.offer(r);
        }
    }

    /**
     * The actual decode loop
     * @return false if the codec returned an unexpected output index, true otherwise
     */
    private boolean decodeLoop() {
        boolean eosReceived = false;

        while (inputBuffers != null) {
            runPendingTasks();

            // yield
            synchronized (lock) {
                // Unlike the audio loop, this wait checks only the flag.
                while (paused) {
                    try {
                        lock.wait();
                        runPendingTasks();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }

            // feed the next sample into the decoder
            if (!eosReceived) {
                int inIndex = codec.dequeueInputBuffer(100000);
                if (inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        // We shouldn't stop the playback at this point, just pass the EOS
                        // flag to decoder, we will get it again from the
                        // dequeueOutputBuffer
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eosReceived = true;
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                        extractor.advance();
                    }
                } else {
                    AppLog.debug(LOG_PREFIX + "input buffer not available");
                }
            }

            // Waits up to 100 ms for a decoded frame.
            int res = codec.dequeueOutputBuffer(bufferInfo, 100000);

            // Integer Constants
            // INFO_TRY_AGAIN_LATER = -1
            // INFO_OUTPUT_FORMAT_CHANGED = -2
            // INFO_OUTPUT_BUFFERS_CHANGED = -3

            if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // nothing to do
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // nothing to do
            } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // nothing to do
            } else if (res < 0) {
                return false;
            } else {
                // And we have new data now...
                try {
                    if (renderSink != null) {
                        // Each output frame waits until the gate is counted down; an interruption
                        // is logged and the frame is still shown.
                        renderSink.await();
                    }
                } catch (InterruptedException e) {
                    AppLog.debug("audio latch is interrupted!");
                }

                if (bufferInfo.size != 0 && frameListener != null) {
                    // Holds the frame until the clock reaches its time; empty buffers are not
                    // waited on.
                    frameListener.waitForFrame(bufferInfo.presentationTimeUs);
                }

                frameCount++;

                if (listener != null) {
                    listener.onProgress(bufferInfo.presentationTimeUs);
                }

                // Renders the buffer by index with its presentation time.
                surface.onFrame(res, null, bufferInfo.presentationTimeUs);

                // Strictly past rangeEnd, as in the audio decoder. onPause fires before paused is
                // set, and onStop fires after the clock resumes.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ||
                    bufferInfo.presentationTimeUs > rangeEnd) {
                    frameCount = 0;
                    codec.flush();
                    if (listener != null) {
                        listener.onPause();
                    }
                    paused = true;

                    if (frameListener != null) {
                        frameListener.resume();
                    }

                    if (listener != null) {
                        listener.onStop();
                    }

                    // the next pass starts feeding input again
                    eosReceived = false;
                }
            }
        }

        return true;
    }

    private void runPendingTasks() {
        synchronized (pendingTasks) {
            Iterator<Runnable> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                Runnable r = iterator.next();
                r.run();
            }

            pendingTasks.clear();
        }
    }

    @Override
    public void release(ReleaseCallback callback) {
        releaseAsync(callback);
    }

    /**
     * Releases decoder resources.
     */
    private void releaseAsync(ReleaseCallback callback) {
        final ReleaseCallback fallback = callback;

        // With no live decode thread, resources are released on the caller's thread; otherwise the
        // release waits for the next drain.
        if (decodeThread == null || !decodeThread.isAlive()) {
            releaseInternal(fallback);
            return;
        }

        post(() -> { releaseInternal(fallback); });
    }

    private void releaseInternal(ReleaseCallback callback) {
        if (codec != null) {
            try {
                // An IllegalStateException from any step is logged and skips the remaining steps,
                // but the codec is still dropped.
                codec.flush();
                codec.stop();
                codec.reset();
                codec.release();
            } catch (IllegalStateException e) {
                AppLog.debug(LOG_PREFIX + "got incorrect state from codec release...");
            }

            codec = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        pendingTasks.clear();

        if (callback != null) {
            callback.onReleased();
        }
    }

    private void seekInternal(final long desPt, final boolean withTimestap) {
        // Flushing after the extractor seek drops samples queued from the old position. The codec
        // must be non-null here.
        VideoDecoder2.this.extractor.seekTo(desPt, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        VideoDecoder2.this.codec.flush();

        // The sink sees only the frame that decodeUntil accepts as the seek target.
        decodeUntil(desPt, inputBuffers, extractor, bufferInfo, new FrameSink() {
            @Override public void onTimestamp(long timestamp) {}

            @Override
            public void onFrame(long presentationTimeUs, int bufferReturnCode, ByteBuffer[] inputBuffers, boolean decodeError) {
                // generate seek frame

                if (listener != null) {
                    listener.onFrame(presentationTimeUs, decodeError);
                }

                // Passes the frame time boxed when withTimestap is true, and null otherwise.
                surface.onFrame(bufferReturnCode, null, withTimestap ? presentationTimeUs : null);
                frameCount = 0;
                if (frameListener != null) {
                    // The clock is moved to the frame actually shown. decodeError carries the end
                    // flag from decodeUntil and is passed as eos.
                    frameListener.seekTo(presentationTimeUs, decodeError);
                }
            }
        });
    }

    private long decodeUntil(final long targetPresentationTime, ByteBuffer[] inputBuffers, MediaExtractor extractor, MediaCodec.BufferInfo bufferInfo, FrameSink frameSink) {
        // Decode data until we are near the time specified.
        int inIndex;
        int outIndex;

        boolean decoded = false;
        boolean inputDone = false;
        boolean decodeDone = false;
        long presentationTimeUs = targetPresentationTime;
        // Each iteration feeds at most one sample and drains at most one output buffer, until a
        // frame is accepted.
        while(!decodeDone && inputBuffers != null) {
            // While input is still open, a missing input buffer still lets the pass drain
            // output.
            inIndex = codec.dequeueInputBuffer(100000);
            if (!inputDone) { // Otherwise already signaled, there is no work more to do.
                if (inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        if (decoded) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // nothing decoded yet: step back and try again
                            if (presentationTimeUs >= 10000) {
                                presentationTimeUs = presentationTimeUs - 10000;
                            } else {
                                presentationTimeUs = 0;
                            }
                            extractor.seekTo(presentationTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        }
                    } else {
                        long presentationTimeUsTimeStamp = extractor.getSampleTime();
                        if (frameSink != null) {
                            frameSink.onTimestamp(presentationTimeUsTimeStamp);
                        }
                        codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUsTimeStamp, 0);
                        decoded = true;
                        extractor.advance();
                    }
                } else {
                    AppLog.debug(SEEK_LOG_PREFIX + "input buffer not available");
                }
            }

            if (decodeDone) {
                break;
            }
            // Drain a decoded frame from the output buffers.
            outIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);

            if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // nothing to do
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // nothing to do
            } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // nothing to do
            } else { // decoder returned an output buffer
                // begin_pt compares with the current target, which may have been stepped back.
                // end_pt uses >=, unlike the strict check in decodeLoop, and last_frame needs an
                // exact match with lastFrameUs.
                final boolean begin_pt = (bufferInfo.presentationTimeUs >= presentationTimeUs);
                final boolean end_pt = (bufferInfo.presentationTimeUs >= rangeEnd);
                final boolean last_frame = bufferInfo.presentationTimeUs == lastFrameUs;

                // Example: with frames at 0, 33366, 66733 and 100100 and a target of 100000, the
                // first three are rendered through the else branch and 100100 is accepted.
                if ((!inputDone && begin_pt) || ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) || end_pt) {
                    // The target becomes the accepted frame's time, which is what the method
                    // returns.
                    presentationTimeUs = bufferInfo.presentationTimeUs;
                    if (listener != null) {
                        listener.onProgress(presentationTimeUs);
                    }
                    if (frameSink != null) {
                        frameSink.onFrame(bufferInfo.presentationTimeUs, outIndex, null, (inputDone || end_pt || last_frame));
                    }

                    // When the accepted frame is at an end, this repeats the end handling of
                    // decodeLoop except that paused is not set.
                    if (inputDone || last_frame || end_pt) {
                        frameCount = 0;
                        codec.flush();
                        if (listener != null) {
                            listener.onPause();
                        }
                        if (frameListener != null) {
                            frameListener.resume();
                        }

                        if (listener != null) {
                            listener.onStop();
                        }
                    }

                    decodeDone = true;
                } else {
                    if (last_frame && listener != null) {
                        listener.onProgress(lastFrameUs);
                    }
                    // Frames before the target are rendered with a null time, except an exact last
                    // frame, which gets lastFrameUs.
                    surface.onFrame(outIndex, null, last_frame ? lastFrameUs : null);
                }
            }
        }

        // Returns the accepted frame's time, or the possibly stepped-back target if inputBuffers
        // is null.
        return presentationTimeUs;
    }

    @Override
    public int getColorFormat() {
        // 0 when prepare could not read the format's color format.
        return colorFormat;
    }

    @Override
    public float getFrameRate() {
        return 100.0f;
    }
}
