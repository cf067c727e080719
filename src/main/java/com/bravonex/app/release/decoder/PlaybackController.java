/*
 * Plays one media file. It probes the video and audio tracks with MediaExtractor, builds a video
 * decoder that renders to a Surface, and, when a sink or audio clock is given, tries to build an
 * audio decoder that feeds the sink. The constructor does all of this and starts both decoders, so
 * seeks and pauses work at once; probed sizes, frame rate and audio parameters stay in package
 * fields for subclasses. Pause, seek, speed and stop calls reach both decoders and then notify the
 * shared lock object. Release is asynchronous: a helper thread waits on a latch that each
 * decoder's release callback counts down, then releases the audio sink and notifies the caller.
 */
package com.bravonex.app.release.decoder;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.bravonex.app.release.aspect.LatchGate;
import com.bravonex.app.release.aspect.TypeCodeMapper;
import com.bravonex.app.release.audio.AudioSink;
import com.bravonex.app.release.codec.ByteBufferRenderer;
import com.bravonex.app.release.codec.MediaCodecRenderer;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PlaybackController {

    public interface ReleaseListener {
        void onReleased();
    }

    public interface FrameSink {
        void onFrame(long timestamp, int captureId, ByteBuffer[] buffer, boolean complete);

        void onTimestamp(long timestamp);
    }

    /**
     * Paces a decoder's output; FrameTimer in this package implements it.
     */
    public interface PlaybackClock {
        boolean waitForFrame(long videoTimestamp);

        void setSpeed(float speed);

        float getSpeed();

        void onFrameRendered(long videoTimestamp);

        void seekTo(long timeUs, boolean clean);

        void pause();

        void resume();

        long getCurrentTime();

        void release();
    }

    public interface PlaybackListener {
        void onPlay();

        void onFrame(long videoTimestamp);

        void onProgress(long progressTimestamp);

        void onPause();

        void onEnd();

        void onStop();

        void onAudioStart();
    }

    private static final String TAG = PlaybackController.class.getSimpleName();

    private static final String VIDEO_THREAD_TAG = TAG + "_VideoThread";
    private static final String AUDIO_THREAD_TAG = TAG + "_AudioThread";
    private static final String VIDEO_THREAD_LABEL = "[" + VIDEO_THREAD_TAG + "]";
    private static final String AUDIO_THREAD_LABEL = "[" + AUDIO_THREAD_TAG + "]";

    private File mediaFile = null;
    private Surface outputSurface = null;

    /**
     * Decoded frame size read from the video track format, before any rotation.
     */
    int videoWidth;
    int videoHeight;

    private long durationUs;

    /**
     * From KEY_FRAME_RATE, or 30 when that value is missing or not positive.
     */
    int frameRate;

    /**
     * Audio fields are filled by extractAudioInfo from the first audio track.
     */
    int audioChannels;
    int sampleRate;
    int pcmEncoding;
    int bytesPerSample;
    /**
     * bytesPerSample times sampleRate; the channel count is not included.
     */
    int audioBytesPerSecond;
    private PlaybackListener listener;

    private PlaybackClock videoClock;
    private PlaybackClock audioClock;

    private LayoutMetrics videoDecoder;
    private AudioSink audioPlayer;
    private GridLayoutBase audioDecoder;

    private long startTime;
    private long endTime;

    /**
     * First video sample time; stays MIN_VALUE until probed, then acts as the lower bound for
     * seeks.
     */
    private long firstSampleTime = Long.MIN_VALUE;
    /**
     * Largest video sample time found near the end of the stream; upper bound for seeks.
     */
    long lastFrameTime = 0;

    /**
     * True only when initAudio produced an audio decoder.
     */
    private boolean hasAudio = false;
    /**
     * Monitor shared with both decoders; each pause, seek, speed change, stop and release ends
     * with notifyAll on it.
     */
    Object lock = new Object();
    /**
     * Latch of count 1 given to both decoders only when audio exists; stopPlayback resets it.
     */
    private LatchGate videoBuffer = null;
    /**
     * Sized in the constructor to the number of decoder releases releaseWithCallback will count
     * down.
     */
    private LatchGate releaseBuffer = null;
    private boolean muted;

    public PlaybackController(File absFile, Surface surface, PlaybackListener listener,
                              PlaybackClock videoClock, PlaybackClock audioClock, AudioSink audioSink,
                              long startTime, long endTime, boolean muted, boolean useNativeDecoders) {
        mediaFile = absFile;
        outputSurface = surface;
        this.listener = listener;
        this.videoClock = videoClock;
        this.audioClock = audioClock;

        this.audioPlayer = audioSink;

        this.startTime = startTime;
        this.endTime = endTime;
        this.muted = muted;

        // Video must be initialised first: extractVideoInfo fills firstSampleTime and
        // lastFrameTime, and initAudio passes them to the audio decoder.
        initVideo(useNativeDecoders);
        // Audio is attempted only when there is a sink or clock to use it.
        if ((audioClock != null || audioPlayer != null)) {
            hasAudio = initAudio(useNativeDecoders);
        }

        if (hasAudio) {
            videoBuffer = new LatchGate(1);
            if (videoDecoder != null) {
                videoDecoder.attachBuffer(videoBuffer);
            }

            if (audioDecoder != null) {
                audioDecoder.attachBuffer(videoBuffer);
            }
        }

        // One count for video always, plus one when audio exists, matching the countDown calls
        // made during release.
        releaseBuffer = new LatchGate(hasAudio ? 2 : 1);
    }

    public void setRange(long startTime, long endTime) {
        // The stored range also bounds seekWithin.
        this.startTime = startTime;
        this.endTime = endTime;
        if (videoDecoder != null) {
            videoDecoder.setRange(startTime, endTime);
        }

        if (audioDecoder != null) {
            audioDecoder.setRange(startTime, endTime);
        }
    }

    public boolean hasAudioTrack() {
        return hasAudio;
    }

    public boolean isSilent() {
        // True when muted or when there is no audio track.
        return muted || !hasAudioTrack();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (audioPlayer != null) {
            // The audio sink is muted along with it.
            audioPlayer.setMuted(muted);
        }
    }

    public void initVideo(boolean useNativeDecoders) {
        // Locks this, like the other methods that touch the decoders, so setup and later control
        // calls do not interleave.
        synchronized (this) {

            // An unreadable file leaves videoDecoder null, so getColorFormat reports -2.
            if (!mediaFile.canRead()) {
                AppLog.debug( "Unable to read " + mediaFile);
                return;
            }

            try {
                extractVideoInfo();

                GridLayoutBase.FrameCallback callback = new GridLayoutBase.FrameCallback() {
                    @Override
                    public void onStart() {
                        if (listener != null) {
                            listener.onPlay();
                        }
                    }

                    @Override
                    public void onPause() {
                        if (listener != null) {
                            listener.onPause();
                        }
                    }

                    @Override
                    public void onStop() {
                        if (listener != null) {
                            listener.onStop();
                        }
                    }

                    @Override
                    public void onFrame(long videoTimestamp, boolean isLastFrame) {
                        if (listener != null) {
                            listener.onFrame(videoTimestamp);
                        }

                        // When the last video frame arrives and an audio sink exists, the audio
                        // decoder is flushed and the audio clock resumed before onEnd is reported.
                        if (isLastFrame && hasAudioTrack() && audioPlayer != null) {
                            audioDecoder.flush();
                            if (audioClock != null) {
                                audioClock.resume();
                            }

                            if (listener != null) {
                                listener.onEnd();
                            }
                        }
                    }

                    @Override
                    public void onProgress(long progress) {
                        if (listener != null) {
                            listener.onProgress(progress);
                        }
                    }
                };


                // useNativeDecoders picks VideoDecoder with a ByteBufferRenderer; otherwise
                // VideoDecoder2 renders through MediaCodecRenderer.
                if (useNativeDecoders) {
                    videoDecoder = new VideoDecoder(mediaFile.getPath(), callback, videoClock,
                            startTime, endTime, frameRate, firstSampleTime,
                            lastFrameTime, new ByteBufferRenderer(videoWidth, videoHeight, outputSurface), lock);
                } else {
                    videoDecoder = new VideoDecoder2(mediaFile.getPath(), callback, videoClock,
                            startTime, endTime, frameRate, firstSampleTime,
                            lastFrameTime, new MediaCodecRenderer(videoWidth, videoHeight, outputSurface), lock);
                }
                // Prepared and started at once, not paused.
                if (videoDecoder != null) {
                    videoDecoder.prepare();
                    videoDecoder.start(false);
                }
            } catch (IOException e) {
                // A probe or prepare failure is only logged; if prepare threw, videoDecoder stays
                // assigned.
                AppLog.debug( "IOException occured! " + e);
            }

            if (videoDecoder == null) {
                AppLog.debug("video decoder not found");
            }
        }
    }

    public int getColorFormat() {
        return videoDecoder != null ? videoDecoder.getColorFormat() : -2;
    }

    private void extractVideoInfo() throws IOException {
        // Uses the first track whose MIME type starts with "video/"; fields keep their defaults if
        // there is none.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(mediaFile.toString());
        int trackCount = extractor.getTrackCount();

        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mimeTypeString = format.getString(MediaFormat.KEY_MIME);
            if (mimeTypeString.startsWith("video/")) {
                extractor.selectTrack(i);

                // Right after selectTrack the extractor sits at that track's first sample.
                firstSampleTime = extractor.getSampleTime();

                if (videoClock != null) {
                    videoClock.onFrameRendered(extractor.getSampleTime());
                }

                videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                // A missing duration key makes getLong throw NullPointerException; durationUs then
                // stays 0 and is replaced by the last frame time below.
                try {
                    durationUs = format.getLong(MediaFormat.KEY_DURATION);
                } catch (NullPointerException ne) {
                    AppLog.debug("Failed to get video duration! It will workaround afterwards");
                }

                try {
                    frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    if (frameRate <= 0) {
                        frameRate = 30;
                    }
                } catch (NullPointerException ne) {
                    AppLog.debug("Cannot retrieve frame rate! Use 30 as default");
                    frameRate = 30;
                }

                long lastFrameTime = findLastFrameTime(extractor, durationUs);
                this.lastFrameTime = lastFrameTime;

                // e.g. a file without a duration key whose last sample is at 4966666 gets
                // durationUs 4966666.
                if (durationUs == 0) {
                    durationUs = lastFrameTime;
                }

                break;
            }
        }
        extractor.release();
    }

    private long findLastFrameTime(MediaExtractor extractor, long videoDuration) {
        // Saved so the extractor can be put back where it was after the scan.
        long rollbackTime = extractor.getSampleTime();
        long lastTime = -1;

        // Starts 10 ms before the stated duration, e.g. 5000000 starts at 4990000, and seeks to
        // the sync sample at or before that point.
        long time = videoDuration >= 10000 ? videoDuration - 10000 : 0; // start slightly before the end to find the last frames

        if (extractor != null) {
            extractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            while (true) {
                long ts = extractor.getSampleTime();
                // A negative sample time means the end of the stream; if nothing was read yet, the
                // start moves back another 10 ms and the scan retries, down to 0.
                if (ts < 0) {
                    if (lastTime == -1 && time > 0) {
                        long newTime = time >= 10000 ? time - 10000 : 0;
                        AppLog.debug("failed to retrieve last frame time via starting time " + time + ", adjust it to " + newTime);
                        time = newTime;
                        extractor.seekTo(newTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    } else {
                        break;
                    }
                } else {
                    // Keeps the maximum rather than the last one read, because samples need not
                    // arrive in timestamp order.
                    lastTime = Math.max(lastTime, ts);
                    extractor.advance();
                }
            }

            extractor.seekTo(rollbackTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        // Returns -1 when no sample was found even from time 0.
        return lastTime;
    }

    public boolean initAudio(boolean useNativeDecoders) {
        synchronized (this) {

            if (!mediaFile.canRead()) {
                AppLog.debug("Unable to read " + mediaFile);
                return false;
            }

            try {
                int audioId = extractAudioInfo();
                // With no audio track the sink's converter is released and the sink dropped, so
                // later calls see a null audioPlayer.
                if (audioId == -1) {
                    AppLog.debug("cannot init audio decoder due to no audio channel present...");
                    audioPlayer.releaseConverter();
                    audioPlayer = null;
                    return false;
                }

                // Playback rate is the audio clock's speed, or 1.0 without a clock.
                audioPlayer.configure(audioId, audioChannels, sampleRate, bytesPerSample,
                        audioBytesPerSecond, audioClock != null ? audioClock.getSpeed() : 1.0f,
                        0, muted);

                try {
                    audioPlayer.start();
                } catch (Exception e) {
                    AppLog.error("failed to start audio track playing", e);
                    audioPlayer.releaseConverter();
                    audioPlayer = null;
                }

                GridLayoutBase.StateCallback stateCallback = new GridLayoutBase.StateCallback() {
                    @Override
                    public void onStart() {
                        if (listener != null) {
                            listener.onAudioStart();
                        }
                    }

                    @Override
                    public void onEnd() {
                        if (listener != null) {
                            listener.onEnd();
                        }
                    }
                };

                if (useNativeDecoders) {
                    // Native decoders pick AudioDecoder; otherwise AudioDecoder2 is used; both
                    // share the same lock as the video decoder.
                    audioDecoder = new AudioDecoder(mediaFile.getPath(), stateCallback, audioClock, startTime, endTime, firstSampleTime, lastFrameTime, audioPlayer, lock);
                } else {
                    audioDecoder = new AudioDecoder2(mediaFile.getPath(), stateCallback, audioClock, startTime, endTime, firstSampleTime, lastFrameTime, audioPlayer, lock);
                }

                if (audioDecoder != null) {
                    audioDecoder.prepare();
                    audioDecoder.start(false);
                }
            } catch (IOException e) {
                AppLog.verbose("IOException occurred while init audio! " + e);
            } catch (Exception e) {
                AppLog.verbose("Exception occurred while init audio! " + e);
            }

            if (audioDecoder == null) {
                AppLog.debug("cannot init audio decoder impl! no audio present...");
                return false;
            }

            return true;
        }
    }

    private int extractAudioInfo() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(mediaFile.toString());
        int trackCount = extractor.getTrackCount();

        for (int audioId = 0; audioId < trackCount; audioId++) {
            MediaFormat format = extractor.getTrackFormat(audioId);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // The first audio track wins; its index is returned and the extractor released before
            // returning.
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(audioId);
                audioChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // KEY_PCM_ENCODING is read only on API 24 and later and only when present;
                // otherwise 16-bit PCM is assumed.
                pcmEncoding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        ? format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        : AudioFormat.ENCODING_PCM_16BIT;
                bytesPerSample = TypeCodeMapper.toCode(pcmEncoding);
                // e.g. 2 bytes per sample at 44100 Hz gives 88200.
                audioBytesPerSecond = bytesPerSample * sampleRate;
                extractor.release();
                return audioId;
            }
        }
        extractor.release();
        return -1;
    }

    public AudioSink getAudioPlayer() {
        return audioPlayer;
    }

    protected void setPaused(boolean pause) {
        // Without a video decoder nothing is paused or resumed, audio included.
        if (videoDecoder == null) {
            AppLog.debug("video codec is not available!!!");
            return;
        }
        if (pause) videoDecoder.pause(); else videoDecoder.resume();
        // Audio follows only when both the sink and its decoder exist.
        if (audioPlayer != null && audioDecoder != null) {
            if (pause) audioDecoder.pause(); else audioDecoder.resume();
        }

        synchronized (lock) {
            // Wakes decoder threads blocked on lock so they observe the new state.
            lock.notifyAll();
        }
    }

    public long getCurrentTime() {
        synchronized (this) {
            // Returns 0 when there is no video decoder, e.g. after release or for an unreadable
            // file.
            return videoDecoder != null ? videoDecoder.getCurrentTime() : 0;
        }
    }

    void stopPlayback() {
        synchronized (this) {
            // Skipped when the video decoder is gone or its thread has terminated.
            if (videoDecoder != null && !videoDecoder.isInState(Thread.State.TERMINATED)) {
                if (videoBuffer != null) {
                    videoBuffer.reset();
                }


                // Waits up to 20 passes of 10 ms, about 200 ms, for the audio decoder thread to
                // reach WAITING, then pauses it regardless.
                int check = 0;
                final int maxCheck = 20;
                while (hasAudio && audioDecoder != null && !audioDecoder.isInState(Thread.State.WAITING) && check < maxCheck) {
                    try {
                        Thread.sleep(10);
                        check++;
                    } catch (Throwable ignored) {
                        AppLog.debug("Play state waiting is interrupted!");
                    }
                }

                if (audioDecoder != null) {
                    audioDecoder.pause();
                }

                videoDecoder.pause();

                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    public float getSpeed() {
        synchronized (this) {
            // Reads the video clock's speed, but reports 0 whenever no video decoder exists.
            return videoDecoder != null ? videoClock.getSpeed() : 0;
        }
    }

    void setSpeed(final float speed) {
        synchronized (this) {
            if (videoDecoder != null) {
                // Speed changes are posted to each decoder instead of being applied on the
                // caller's thread.
                videoDecoder.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoClock != null) {
                            videoClock.setSpeed(speed);
                        }
                    }
                });
            }

            if (audioDecoder != null) {
                audioDecoder.post(new Runnable() {
                    @Override
                    public void run() {
                        // The audio side changes both the audio clock and the sink's playback
                        // rate, and only while a sink exists.
                        if (audioPlayer != null) {
                            if (audioClock != null) {
                                audioClock.setSpeed(speed);
                            }
                            audioPlayer.setPlaybackRate(speed);
                        }
                    }
                });
            }

            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public void release() {
        // Releases without a completion listener; returns before release finishes.
        releaseWithCallback(null);
    }

    void seekWithin(long timestamp, boolean enhanced) {
        synchronized (this) {

            // timestamp is relative to startTime. The result is kept at or above firstSampleTime
            // and at or below both endTime and lastFrameTime. E.g. start 1000000, timestamp
            // 500000, end 3000000, last frame 2900000 gives 1500000; timestamp 5000000 gives
            // 2900000.
            long timeUs = Math.min(Math.min(endTime, Math.max(timestamp + startTime, firstSampleTime)), lastFrameTime);

            if (videoDecoder != null) {
                videoDecoder.seekTo(timeUs, enhanced);
            }
            if (audioDecoder != null) {
                audioDecoder.seekTo(timeUs, enhanced);
            }

            synchronized (lock) {
                // Threads are woken only while the video decoder thread is still alive.
                if (videoDecoder != null && !videoDecoder.isInState(Thread.State.TERMINATED)) {
                    lock.notifyAll();
                }
            }
        }
    }

    void flushDecoders() {
        synchronized (this) {
            if (videoDecoder != null) {
                videoDecoder.flush();
            }

            if (audioDecoder != null) {
                audioDecoder.flush();
            }
        }
    }

    public void releaseWithCallback(final ReleaseListener listener) {

        // The waiter starts first so it is already waiting on releaseBuffer when the decoder
        // callbacks count it down.
        new Thread(() -> releaseInternal(listener)).start();

        // With no video decoder the video count is taken down directly, so the waiter is not left
        // one short.
        if (videoDecoder != null) {
            releaseVideoDecoder(() -> waitVideoReleased());
        } else {
            waitVideoReleased();
        }

        // The audio count is taken down only through the audio decoder's release callback.
        if (hasAudio) {
            releaseAudioDecoder(() -> waitAudioReleased());
        }
    }

    private void releaseInternal(ReleaseListener listener) {
        try {
            releaseBuffer.await();
        } catch (Exception e) {
            AppLog.debug("release thread interrupted unexpectedly!");
        } finally {

            releaseAudioPlayer();

            if (listener != null) {
                listener.onReleased();
            }
        }
    }

    private void waitAudioReleased() {
        releaseBuffer.countDown();
    }

    private void waitVideoReleased() {
        releaseBuffer.countDown();
    }

    void releaseVideoDecoder(GridLayoutBase.ReleaseCallback callback) {
        synchronized (this) {
            if (videoDecoder != null) {
                videoDecoder.release(() -> notifyVideoReleased(callback));
                // Cleared right after requesting release, so later control calls see no video
                // decoder.
                videoDecoder = null;
            }

            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    private static void notifyVideoReleased(GridLayoutBase.ReleaseCallback callback) {
        if (callback != null) {
            callback.onReleased();
        }
    }

    void releaseAudioDecoder(GridLayoutBase.ReleaseCallback callback) {
        synchronized (this) {
            if (audioDecoder != null) {
                audioDecoder.release(() -> notifyAudioReleased(callback));

                // Cleared so later pause, seek and speed calls skip audio.
                audioDecoder = null;
            }

            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    private static void notifyAudioReleased(GridLayoutBase.ReleaseCallback callback) {
        if (callback != null) {
            callback.onReleased();
        }
    }

    void releaseAudioPlayer() {
        if (audioPlayer != null) {
            // Nulled after release so a second call does nothing.
            audioPlayer.releaseConverter();
            audioPlayer = null;
        }
    }
}
