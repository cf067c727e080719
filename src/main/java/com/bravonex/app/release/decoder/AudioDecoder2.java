/*
 * Decodes the first audio track of a file with MediaCodec on a dedicated thread and writes the PCM
 * output to an AudioSink. The decode loop is paced by a PlaybackClock. prepare must run first to
 * build the extractor and codec. start then takes the codec buffers, seeks to the clamped range
 * start when not starting paused, and launches the thread. Other threads mostly act through post
 * and seekTo, which queue Runnables that the decode thread drains at the top of each pass and
 * after each wake while paused. When the output passes rangeEnd or reaches end of stream, the loop
 * flushes, sets paused, counts down the LatchGate and reports onEnd; release frees everything on
 * the decode thread if it is alive.
 */
package com.bravonex.app.release.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Process;

import com.bravonex.app.release.aspect.LatchGate;
import com.bravonex.app.release.audio.AudioSink;
import com.bravonex.app.release.decoder.PlaybackController.PlaybackClock;
import com.bravonex.baselib.util.AppLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class AudioDecoder2 implements GridLayoutBase {
    private static final String TAG = AudioDecoder2.class.getSimpleName();
    private static final String THREAD_NAME = TAG + "_AudioThread";

    private static final String LOG_PREFIX = "[" + THREAD_NAME + "]";
    private static final String SEEK_LOG_PREFIX = "[" + TAG + "_Seek]";

    private String sourcePath;
    /**
     * Gets onEnd when output passes the range end or reaches end of stream, and onStart once the
     * decode thread finishes.
     */
    private final StateCallback listener;
    /**
     * The shared clock: waitForFrame paces each output buffer, seekTo receives the landing time of
     * every seek, and pause, resume and release follow the playback state.
     */
    private PlaybackClock frameListener;
    private long rangeStart;
    private long rangeEnd;
    private long firstSampleTime;
    private long lastFrameTime;
    /**
     * Handed to the sink with every buffer written and counted down at the end of the range.
     */
    private LatchGate renderSink;

    private MediaExtractor extractor = null;
    private MediaCodec codec = null;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Grown whenever a decoded buffer is larger than it; it never shrinks.
     */
    private byte[] pcmBuffer;

    private boolean stopped = false;
    private boolean paused = false;

    /**
     * Guarded by its own monitor; post and seekTo add to it from any thread, and runPendingTasks
     * drains it on the decode thread.
     */
    private final Queue<Runnable> pendingTasks = new LinkedList<>();

    private AudioSink audioSink;
    /**
     * Object the paused decode thread waits on; resume and start do not notify it, so another
     * holder of the same object must.
     */
    private Object lock;
    private Thread decodeThread;

    protected boolean finished = false;

    /**
     * rangeStart, rangeEnd and lastFrameTime are compared with codec presentation times, so they
     * are in microseconds. The decode thread waits on lock while paused and only wakes when another
     * thread notifies that same object.
     */
    public AudioDecoder2(String filePath, StateCallback listener,
                         PlaybackClock clock, long rangeStart, long rangeEnd,
                         long firstSampleTime, long lastFrameTime,
                         AudioSink audioSink, Object lock) {
        this.sourcePath = filePath;
        this.listener = listener;
        this.frameListener = clock;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.firstSampleTime = firstSampleTime;
        this.lastFrameTime = lastFrameTime;
        this.audioSink = audioSink;
        this.lock = lock;
    }

    @Override
    public void prepare() throws IOException {
        // Holding this monitor keeps getCurrentTime and start from seeing the extractor before the
        // codec is set up.
        synchronized (this) {
            // create a media extractor
            extractor = new MediaExtractor();
            extractor.setDataSource(sourcePath);

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                // Only the first audio track is used. With no audio track the codec stays null and
                // start returns at once.
                if (mimeType.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mimeType);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    break;
                }
            }
        }
    }

    @Override
    public void setRange(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public void start(boolean paused) {
        synchronized (this) {
            if (codec == null) return;

            this.paused = paused;

            try {
                // On failure the codec is dropped and the clock released, so a later start call
                // also returns early.
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            } catch (IllegalStateException ex) {
                AppLog.debug("Failed to get buffers! reporting error.");
                codec = null;
                if (frameListener != null)
                    frameListener.release();
                return;
            }

            if (outputBuffers != null && outputBuffers.length > 0) {
                // Sized from the first output buffer's capacity; decodeLoop enlarges it if a
                // buffer reports more data.
                pcmBuffer = new byte[outputBuffers[0].capacity()];
            }

            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_AUDIO);

                        decodeLoop();
                    } catch (Exception e) {
                        AppLog.debug("audio decoding thread launched exception! " + e);
                        e.printStackTrace();
                    }

                    // Runs after decodeLoop returns or throws, so it marks the end of the thread's
                    // work rather than its beginning.
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            }, THREAD_NAME);

            // A paused start skips the seek and leaves the extractor where prepare left it.
            if (!paused) {
                // Clamps the start to [0, rangeEnd] and then to lastFrameTime. With rangeStart
                // -5000 the start is 0; with rangeStart 2500000, rangeEnd 3000000 and lastFrameTime
                // 2000000 it is 2000000.
                final long startFrom = Math.min(
                        Math.min(rangeEnd, Math.max(rangeStart, 0)), lastFrameTime);
                if (audioSink != null) {
                    // Pausing and flushing under the sink's monitor drops PCM queued from the old
                    // position before the extractor moves.
                    synchronized (audioSink) {
                        audioSink.pause();
                        audioSink.flush();
                    }

                    // Runs on the caller's thread, before the decode thread exists, so it cannot
                    // race with the loop.
                    seekExtractor(startFrom);
                }
            }

            if (decodeThread != null) {
                decodeThread.start();
            }
        }
    }

    @Override
    public void attachBuffer(LatchGate renderSink) {
        synchronized (this) {
            this.renderSink = renderSink;
        }
    }

    @Override public long getCurrentTime() {
        synchronized (this) {
            // The extractor's next sample time runs ahead of what is heard, because samples are
            // queued into the codec before their output is written; MediaExtractor gives -1 once
            // no samples remain.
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
        // The task restarts the sink only when its play state is paused (2).
        post(new Runnable() {
            @Override
            public void run() {
                if (audioSink != null && audioSink.getPlayState() == 2 /*PLAYSTATE_PAUSED*/) {
                    paused = false;
                    audioSink.start();
                    paused = false;
                }
            }
        });
        // Clearing paused here as well as in the task lets the wait loop end on the next notify
        // even when the sink is not in the paused state.
        paused = false;
    }

    @Override
    public boolean isPlaying() {
        // Reflects only the flag, not the sink's play state.
        return !paused;
    }

    @Override
    public void pause() {
        // Takes effect at the next drain. The clock is paused only on a playing-to-paused change,
        // so repeated pause calls pause it once.
        post(new Runnable() {
            @Override
            public void run() {
                if (audioSink != null) {
                    audioSink.pause();
                }

                if (!paused && frameListener != null)
                    frameListener.pause();

                paused = true;
            }
        });
    }

    @Override
    public void seekTo(final long newTimeUs, boolean disableSync) {
        synchronized (pendingTasks) {
            // Queued directly rather than through post. paused is set for the duration of the
            // seek, and it is cleared and the sink restarted only if playback was running before.
            pendingTasks.offer(new Runnable() {
                @Override
                public void run() {
                    boolean needResume = false;

                    if (!paused) {
                        paused = true;
                        needResume = true;
                    }

                    if (audioSink != null) {
                        synchronized (audioSink) {
                            audioSink.pause();
                            audioSink.flush();
                        }

                        seekExtractor(newTimeUs);
                    }

                    if (needResume) {
                        paused = false;
                        if (audioSink != null) {
                            audioSink.start();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void flush() {
        // Run on the decode thread so the codec flush cannot overlap a dequeue call in the loop.
        post(() -> {
            if (codec != null) codec.flush();
            if (audioSink != null) audioSink.flush();
        });
    }

    @Override public void post(Runnable r) {
        synchronized (pendingTasks) {
            pendingTasks.offer(r);
        }
    }

    /**
     * The actual decode loop
     *
     * @return false if the codec returned an unexpected output index, true otherwise
     */
    private boolean decodeLoop() {
        // Once the end-of-stream flag is queued, no more input is fed until the end handling below
        // resets this.
        boolean eosReceived = false;

        // releaseInternal nulls inputBuffers, which ends this loop after the drain that ran it.
        while (inputBuffers != null) {
            runPendingTasks();

            // yield
            synchronized (lock) {
                // wait releases the lock while blocked. Tasks drained after each wake can clear
                // paused or run a release that nulls inputBuffers.
                while (paused && inputBuffers != null) {
                    try {
                        lock.wait();
                        runPendingTasks();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }

            // Covers a release that ran during the wait loop, before the codec is touched again.
            if (inputBuffers == null) break;

            // feed the next sample into the decoder
            if (!eosReceived) {
                // The timeout is 100000 µs, i.e. 100 ms.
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
                        // Read before advance so the queued timestamp belongs to the data just
                        // read.
                        long presentationTimeUs = extractor.getSampleTime();
                        codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                        extractor.advance();
                    }
                } else {
                    AppLog.debug("input buffer not available");
                }
            }

            int res = codec.dequeueOutputBuffer(bufferInfo, 100000);

            // Integer Constants
            // INFO_TRY_AGAIN_LATER = -1
            // INFO_OUTPUT_FORMAT_CHANGED = -2
            // INFO_OUTPUT_BUFFERS_CHANGED = -3

            if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The arrays are fetched again so that outputBuffers[res] indexes the codec's
                // current set.
                outputBuffers = codec.getOutputBuffers();
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // nothing to do
            } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // nothing to do
            } else if (res < 0) {
                // Any other negative index ends the loop and the thread, which then reports
                // onStart.
                return false;
            } else {
                // process the data
                if (bufferInfo.size != 0 && frameListener != null) {
                    // Blocks until the clock reaches this buffer's time; empty buffers, such as a
                    // bare end-of-stream buffer, are not waited on.
                    frameListener.waitForFrame(bufferInfo.presentationTimeUs);
                }

                // copy to the managed buffer
                if (pcmBuffer == null || pcmBuffer.length < bufferInfo.size) {
                    pcmBuffer = new byte[bufferInfo.size];
                }

                // set output buffer ByteBuffer
                ((Buffer) outputBuffers[res]).position(0);
                // Copies bufferInfo.size bytes from index 0 into pcmBuffer, so the codec buffer
                // can be returned before the sink consumes the data.
                outputBuffers[res].get(pcmBuffer, 0, bufferInfo.size);

                // done with the ByteBuffer
                ((Buffer) outputBuffers[res]).clear();

                if (audioSink != null) {
                    audioSink.writeAudio(pcmBuffer, bufferInfo.size, bufferInfo.presentationTimeUs, renderSink);
                }

                // After this the codec owns the buffer again, so outputBuffers[res] must not be
                // read.
                codec.releaseOutputBuffer(res, false);

                // The end is strictly past rangeEnd: with rangeEnd 3000000 a buffer at 3000000 is
                // still played, while one at 3023220 ends the range.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ||
                        bufferInfo.presentationTimeUs > rangeEnd) {
                    if (renderSink != null) {
                        // Opens the gate for any thread blocked in await on it.
                        renderSink.countDown();
                    }
                    codec.flush();

                    if (audioSink != null) audioSink.flush();
                    // Makes the next pass wait on lock, so the loop stays idle until resume and a
                    // notify.
                    paused = true;
                    if (frameListener != null) {
                        frameListener.resume();
                    }
                    if (listener != null)
                        listener.onEnd();

                    // the next pass starts feeding input again
                    eosReceived = false;
                }
            }
        }

        return true;
    }

    private void seekExtractor(long newTimeUs)
    {
        // If the codec or extractor is missing, the clock is still told 0 with eos false.
        long presentationTimeUs = 0;
        boolean eos = false;
        if (codec != null && extractor != null) {
            // Moves back to the sync sample at or before the target, then steps forward. For
            // example, with samples at 0, 23220 and 46440 and a target of 30000, the loop lands on
            // 46440. The unconditional advance leaves the extractor on the sample after the one
            // reported.
            extractor.seekTo(newTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            long actual = newTimeUs;
            boolean found = false;
            // step forward to the first sample at or past the requested time
            while (!found) {
                presentationTimeUs = extractor.getSampleTime();
                // -1 means no samples remain; the last seen time is reported with eos set.
                if (presentationTimeUs == -1) {
                    presentationTimeUs = actual;
                    eos = true;
                    found = true;
                } else if (presentationTimeUs >= newTimeUs || actual == presentationTimeUs) {
                    found = true;
                } else {
                    actual = presentationTimeUs;
                }
                extractor.advance();
            }
        }

        if (frameListener != null)
            frameListener.seekTo(presentationTimeUs, eos);
    }

    private void runPendingTasks() {
        synchronized (pendingTasks) {
            // Tasks run while the monitor is held, so a post from another thread blocks until the
            // whole drain finishes.
            Iterator<Runnable> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                Runnable r = iterator.next();
                r.run();
            }

            pendingTasks.clear();
        }
    }

    /**
     * Asynchronous. Resources are freed and the callback is run on the decode thread, and only
     * once that thread reaches its next task drain; with no decode thread running, at once.
     */
    @Override
    public void release(ReleaseCallback callback) {
        // With no live decode thread nothing can drain the queue, so resources are released on the
        // caller's thread.
        if (decodeThread == null || !decodeThread.isAlive()) {
            releaseInternal(callback);
            return;
        }

        post(() -> { releaseInternal(callback); });
    }

    /**
     * Releases decoder resources.
     */
    private void releaseInternal(ReleaseCallback callback) {
        // Nulling inputBuffers here is what ends decodeLoop after the current drain.
        if (audioSink != null) audioSink.releaseConverter();
        audioSink = null;
        inputBuffers = null;

        if (codec != null) {
            // An IllegalStateException from any step is logged and skips the remaining steps, but
            // the codec is still dropped.
            try {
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
}
