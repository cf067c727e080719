/*
 * Decodes audio from a source through a NativeDecoder on its own thread and writes each decoded
 * chunk to an AudioSink, paced by a PlaybackClock, until a timestamp passes the end of the range.
 * prepare must run before start, because start and the loop use the codec it creates. Pause, seek,
 * flush and queued release calls become Runnables in pendingTasks. The decoding thread drains that
 * queue at the top of each pass and after each wakeup, so codec and renderer work stays on that
 * thread. While paused, the loop blocks on the lock object passed to the constructor.
 */
package com.bravonex.app.release.decoder;

import android.media.AudioTrack;
import android.os.Process;

import com.bravonex.amf.NativeDecoder;
import com.bravonex.app.release.aspect.LatchGate;
import com.bravonex.app.release.audio.AudioSink;
import com.bravonex.baselib.util.AppLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class AudioDecoder implements GridLayoutBase {
    private static final String TAG = AudioDecoder.class.getSimpleName();
    private static final String THREAD_NAME = TAG + "_AudioThread";
    private static final String THREAD_LABEL = "[" + THREAD_NAME + "]";
    private static final String SEEK_LABEL = "[" + TAG + "_Seek]";

    private String source;
    private final StateCallback completionListener;
    private PlaybackController.PlaybackClock frameListener;
    /**
     * rangeEnd and maxTime cap the first seek in start, and a decoded timestamp above rangeEnd
     * ends playback.
     */
    private long rangeStart, rangeEnd, offset, maxTime;
    private NativeDecoder codec;
    private boolean paused = false;
    /**
     * Filled from any thread and drained by the decoding thread; both sides synchronize on the
     * queue itself.
     */
    private final Queue<Runnable> pendingTasks = new LinkedList<>();

    protected boolean released = false;
    private Thread thread;

    /**
     * Direct buffer reused across decodes; it is replaced only when the codec asks for more than
     * its capacity.
     */
    private ByteBuffer buffer;

    private AudioSink audioRenderer;

    private LatchGate sink;

    /**
     * Monitor the decoding thread waits on while paused. The wait ends only on a notify to this
     * object, an interrupt or a spurious wakeup, and paused is then checked again.
     */
    private Object lock;

    public AudioDecoder(String source,
                        StateCallback completionListener,
                        PlaybackController.PlaybackClock frameListener,
                        long rangeStart,
                        long rangeEnd,
                        long offset,
                        long maxTime,
                        AudioSink audioRenderer,
                        Object lock) {
        this.source = source;
        this.completionListener = completionListener;
        this.frameListener = frameListener;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.offset = offset;
        this.maxTime = maxTime;
        this.audioRenderer = audioRenderer;
        this.lock = lock;
    }

    @Override
    public void prepare() throws IOException {
        // The codec is created even without a renderer, but the audio stream is opened and
        // configured with the renderer's format only when a renderer exists.
        codec = new NativeDecoder();
        if (audioRenderer != null) {
            codec.openAudio(source);
            codec.configureAudio(audioRenderer.getInputType(),
                    audioRenderer.getChannelCount(),
                    audioRenderer.getSampleRate(),
                    audioRenderer.getBytesPerSample(),
                    audioRenderer.getFrameCount());
        }
    }

    @Override
    public void setRange(long start, long end) {
        rangeStart = start;
        rangeEnd = end;
    }

    @Override
    public void start(boolean startAsPause) {
        paused = startAsPause;
        // The thread is created but started only after the initial seek, so that seek runs on the
        // calling thread before any decoding.
        thread = new Thread(() -> runAudioThread(), THREAD_NAME);
        // seek to first frame before starting
        if (!startAsPause) {
            // Clamps the start into range. With rangeEnd 10000 and maxTime 8000, a rangeStart of
            // -500 gives 0, and a rangeStart of 12000 gives 10000 and then 8000.
            long time = Math.max(rangeStart, 0);
            time = Math.min(time, rangeEnd);
            time = Math.min(time, maxTime);
            if (audioRenderer != null) {
                // Pausing and flushing under the renderer's monitor discards samples queued before
                // the seek.
                synchronized (audioRenderer) {
                    audioRenderer.pause();
                    audioRenderer.flush();
                }
                seekToFrame(time);
            }
        }
        if (thread != null) {
            thread.start();
        }
    }

    private void runAudioThread(){
        try {
            // audio decoding runs at audio thread priority
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_AUDIO);
            decodeLoop();
        } catch (Exception e) {
            AppLog.debug("audio decoding thread launched exception! " + e);
            e.printStackTrace();
        }

        // Runs once the loop returns or throws, so each started thread calls the listener once.
        if (completionListener != null) {
            completionListener.onStart();
        }
    }

    @Override
    public void attachBuffer(LatchGate sink) {
        this.sink = sink;
    }

    @Override
    public long getCurrentTime() {
        // Returns 0 before prepare and after release, since doRelease clears codec.
        return codec != null ? codec.getAudioTimestamp() : 0;
    }

    @Override
    public boolean isInState(Thread.State state) {
        return thread != null && thread.getState() == state;
    }

    @Override
    public void resume() {
        // restart the renderer if it was paused
        post(() -> flushRenderer());
        // resume decoding (un-pause)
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

    /**
     * Runs on the decoding thread. The clock is paused only on the change from playing to paused,
     * so repeated pauses do not pause it again.
     */
    private void doPause() {
        if (audioRenderer != null) {
            audioRenderer.pause();
        }

        if (!paused && frameListener != null) {
            frameListener.pause();
        }

        paused = true;
    }
    private void flushRenderer() {
        // Restarts the renderer only when its play state is PLAYSTATE_PAUSED, and leaves any other
        // state alone.
        if (audioRenderer != null && audioRenderer.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            audioRenderer.start();
        }
    }

    @Override
    public void release(ReleaseCallback callback) {
        // release runs asynchronously on the decoding thread, or at once when it is not running
        if (thread == null || !thread.isAlive()) {
            doRelease(callback);
            return;
        }

        // Queued so doRelease runs between decodes on the decoding thread; the released flag it
        // sets then ends the loop.
        post(() -> doRelease(callback));
    }

    @Override
    public void seekTo(long seekTime, boolean seekToKeyFrame) {
        synchronized (pendingTasks) {
            // Queued so the seek runs on the decoding thread and never overlaps decodeAudio.
            pendingTasks.offer(() -> seekTo(seekTime));
        }
    }

    private void seekTo(long time) {
        // paused is raised for the seek and restored afterwards. The renderer restarts only if
        // playback was running before.
        boolean playing = !paused;
        if (playing) {
            paused = true;
        }
        if (audioRenderer != null) {
            synchronized (audioRenderer) {
                audioRenderer.pause();
                audioRenderer.flush();
            }
            seekToFrame(time);
        }

        if (playing) {
            paused = false;
            if (audioRenderer != null) {
                audioRenderer.start();
            }
        }
    }

    @Override
    public void flush() {
        post(() -> {
            if (codec != null) codec.flushAudio();
            if (audioRenderer != null) synchronized (audioRenderer) { audioRenderer.flush(); }
        });
    }

    @Override
    public void post(Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.offer(runnable);
        }
    }

    /**
     * Each pass drains tasks, blocks while paused, exits on release, then decodes one chunk. Code
     * -12 ends the loop, -11 and -22 are logged and retried on the next pass, and any other result
     * is paced, written and checked for the end of the range.
     */
    private boolean decodeLoop() {
        for (;;) {
            // run pending tasks
            runPendingTasks();
            // wait while paused
            synchronized (lock) {
                while (paused) {
                    try {
                        lock.wait();
                        // run tasks on resume
                        runPendingTasks();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            // check release flag
            if (released) {
                // quit when decoder is released
                return true;
            }

            int length = codec.getAudioBufferSize();
            // The buffer only grows: a larger request replaces it, and a smaller one reuses it.
            if (buffer == null || buffer.capacity() < length) {
                buffer = ByteBuffer.allocateDirect(length);
            }
            int len = codec.decodeAudio(buffer);
            long time = codec.getAudioTimestamp();
            if (len == -12) {
                AppLog.debug("ENOMEM error!!! exit...");
                return true;
            } else if (len == -11 || len == -22) {
                AppLog.debug("audio decoding error, code = " + len + ", try again...");
            } else {
                if (buffer.capacity() != 0 && frameListener != null) {
                    // Blocks on the clock until this timestamp is due, so writes follow the shared
                    // playback clock.
                    frameListener.waitForFrame(time);
                }

                if (audioRenderer != null) {
                    // Copies length bytes, the codec's buffer size rather than the returned len,
                    // and hands them with the timestamp and gate to the renderer.
                    byte[] data = copyBytes(buffer, 0, length);
                    audioRenderer.writeAudio(data, length, time, sink);
                }

                // End of range: open the gate, drop codec and renderer state, pause this loop and
                // resume the clock, then tell the listener.
                if (len == -541478725
                        || time > rangeEnd) {
                    // reach end of range
                    if (sink != null) {
                        sink.countDown();
                    }

                    codec.flushAudio();

                    if (audioRenderer != null) {
                        synchronized (audioRenderer) {
                            audioRenderer.flush();
                        }
                    }

                    // The next pass then blocks on lock until it is woken with paused cleared.
                    paused = true;
                    if (frameListener != null) {
                        frameListener.resume();
                    }

                    if (completionListener != null) {
                        completionListener.onEnd();
                    }
                }
            }
        }
    }

    /**
     * Reads byte by byte from position from, rewinding before and after, so the buffer's position
     * is back at 0 for the next decode.
     */
    private byte[] copyBytes(ByteBuffer buffer, int from, int length) {
        byte[] src = new byte[length];
        ((Buffer) buffer).rewind();
        ((Buffer) buffer).position(from);
        for(int i = 0; i < length; i++) {
            src[i] = buffer.get();
        }
        ((Buffer) buffer).rewind();
        return src;
    }

    /**
     * Seeks the codec and decodes forward to the first chunk at or after the target, then reports
     * that time to the clock. For a target of 5000 with chunks at 4900 and 5020, 5020 is reported.
     * If the end code comes right after 4900, then 4900 is reported with reachedEnd set.
     */
    private void seekToFrame(long time) {
        long targetTime = time;
        long lastFrameTime = time;
        // Timestamp from before the seek, used to skip chunks the codec still reports at the old
        // position.
        long lastTime = codec.getAudioTimestamp();

        codec.flushAudio();

        codec.seekAudio(targetTime);
        int length = codec.getAudioBufferSize();
        if (buffer == null || buffer.capacity() < length) {
            buffer = ByteBuffer.allocateDirect(length);
        }
        int len = codec.decodeAudio(buffer);
        long curTime = codec.getAudioTimestamp();

        // skip frames still at the position before the seek
        while (len == -11 || (len >= 0 && curTime == lastTime)) {
            len = codec.decodeAudio(buffer);
            curTime = codec.getAudioTimestamp();
        }
        if ((len == -541478725) || (len >= 0)) {
            boolean completed = false;
            boolean reachedEnd = false;
            while (!completed) {
                if (len == -541478725) {
                    time = lastFrameTime;
                    completed = true;
                    reachedEnd = true;
                } else if (curTime >= targetTime && len > 0) {
                    time = curTime;
                    completed = true;
                } else if (curTime >= 0) {
                    // Keeps the latest valid timestamp below the target, which is reported if the
                    // stream ends first.
                    lastFrameTime = curTime;
                }

                len = codec.decodeAudio(buffer);
                curTime = codec.getAudioTimestamp();
            }

            if (frameListener != null) {
                frameListener.seekTo(time, reachedEnd);
            }
        } else {
            // decoding failed after the seek, nothing to report
            AppLog.debug(SEEK_LABEL + "encounter error while audio decoding! code = " + len);
        }
    }

    /**
     * Tasks run while the queue's monitor is held, so a post from another thread waits until the
     * batch finishes; the whole queue is then cleared.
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

    /**
     * Drops the renderer and releases the codec before setting released, and clears queued tasks
     * so none run afterwards.
     */
    private void doRelease(final ReleaseCallback callback) {
        audioRenderer = null;
        if (codec != null) {
            codec.releaseAudio();
            codec = null;
        }
        released = true;

        pendingTasks.clear();

        if (callback != null) {
            callback.onReleased();
        }
    }
}
