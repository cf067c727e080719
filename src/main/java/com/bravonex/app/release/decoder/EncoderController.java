/*
 * Extends the playback controller for export. In encoding mode, construction seeks both decoders
 * to the clock's current time and pauses them. After that, flushes, frame seeks and stop requests
 * are passed to the base controller only in that mode; outside it they are ignored, or a stop
 * turns into a resume. The class also turns the probed video and audio track properties into a
 * TextureMovieEncoder configuration. That configuration shares the calling thread's current EGL
 * context, and its size either swaps width and height for ortho rotations or is fitted to an
 * edit's aspect ratio.
 */
package com.bravonex.app.release.decoder;

import android.opengl.EGL14;
import android.view.Surface;

import com.bravonex.app.release.audio.AudioSink;
import com.bravonex.app.release.aspect.AspectRatios;
import com.bravonex.app.videoedit.VideoEditInfo;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;
import jp.co.cyberagent.android.gpuimage.TextureRotations;

public class EncoderController extends PlaybackController {

    /**
     * Fixed at construction; decides whether flushDecoders and seekToFrame act and whether
     * stopOrResume stops or resumes.
     */
    final boolean encoding;

    /**
     * Same instance as the video clock handed to the base constructor; only getClockTime reads it.
     */
    PlaybackClock clock;

    public EncoderController(File absFile, Surface surface, PlaybackListener listener, PlaybackClock videoClock, PlaybackClock audioClock, AudioSink audioSink, long startTime, long endTime, boolean muted, boolean encoding, boolean enhanced, boolean useNativeDecoders) {

        // useNativeDecoders true selects VideoDecoder and AudioDecoder.
        super(absFile, surface, listener, videoClock, audioClock, audioSink, startTime, endTime, muted, useNativeDecoders);
        // Must be assigned before the seek below, because getClockTime reads this field.
        clock = videoClock;
        this.encoding = encoding;
        if (encoding) {
            // Runs after the base constructor has already built and started the decoders, so the
            // seek reaches them; seekWithin treats the clock time as an offset from startTime.
            super.seekWithin(getClockTime(), enhanced);
            setPaused(true);
        }
    }

    public long getClockTime() {
        // Returns 0 when no video clock was supplied.
        return this.clock == null ? 0 : this.clock.getCurrentTime();
    }

    public long getLastFrameTime() {
        // Set while probing the video track; stays 0 when the file is unreadable or has no video
        // track.
        return lastFrameTime;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void stopOrResume() {
        // In encoding mode a stop request pauses both decoders through stopPlayback rather than
        // resuming them.
        if (this.encoding) {
            super.stopPlayback();
        } else {
            setPaused(false);
        }
    }

    /** Holds both decoders where they are. */
    public void pause() {
        setPaused(true);
    }

    /** Lets both decoders run on. */
    public void start() {
        setPaused(false);
    }

    @Override
    public void flushDecoders() {
        // Outside encoding mode flushing does nothing.
        if (this.encoding) {
            super.flushDecoders();
        }
    }

    public void seekToFrame(long timeUs) {
        if (this.encoding) {
            // Always an enhanced seek; seekWithin adds startTime to timeUs and clamps the result.
            super.seekWithin(timeUs, true);
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Overriding makes the package-private base method callable from outside the package.
        super.setSpeed(speed);
    }

    public TextureMovieEncoder.EncoderConfig createEncoderConfig(File encodingFile, long encoderCreateTime, int rotation, VideoEditInfo editInfo) {

        // Without a target file no configuration is built.
        if (encodingFile == null) {
            return null;
        }

        int actualWidth, actualHeight;
        // When isOrthoRotation holds, width and height swap, so a 1920x1080 track gives a
        // 1080x1920 encode.
        if (TextureRotations.isOrthoRotation(rotation)) {
            actualWidth = videoHeight;
            actualHeight = videoWidth;
        } else {
            actualWidth = videoWidth;
            actualHeight = videoHeight;
        }

        TextureMovieEncoder.EncoderConfig.AudioConfig audioConfig = null;
        // Audio settings come from extractAudioInfo; without an audio track the configuration
        // carries null audio.
        if (hasAudioTrack()) {
            audioConfig = new TextureMovieEncoder.EncoderConfig.AudioConfig(audioChannels, sampleRate, audioBytesPerSecond, pcmEncoding, bytesPerSample);
        }

        if (editInfo == null) {
            // Input and output sizes are both the rotated track size; EGL14.eglGetCurrentContext
            // reads the calling thread's context, so call this where the GL context to share is
            // current.
            return new TextureMovieEncoder.EncoderConfig(
                    encodingFile,
                    actualWidth,
                    actualHeight,
                    actualWidth,
                    actualHeight,
                    EGL14.eglGetCurrentContext(),
                    encoderCreateTime,
                    null,
                    frameRate,
                    computeBitrate(actualWidth, actualHeight, frameRate),
                    10,
                    audioConfig);
        }

        // Fitting starts from the unrotated track size and the sum of the display rotation and the
        // edit's own rotation.
        final int[] ratioWidthAndHeight = AspectRatios.fitSize(editInfo, videoWidth, videoHeight, rotation + editInfo.rotation);
        return new TextureMovieEncoder.EncoderConfig(
                encodingFile,
                ratioWidthAndHeight[0],
                ratioWidthAndHeight[1],
                ratioWidthAndHeight[0],
                ratioWidthAndHeight[1],
                EGL14.eglGetCurrentContext(),
                encoderCreateTime,
                null,
                frameRate,
                computeBitrate(ratioWidthAndHeight[0], ratioWidthAndHeight[1], frameRate),
                10,
                audioConfig);
    }

    private float computeBitrate(int actualWidth, int actualHeight, int frameRate) {
        // Divides a fixed 3,200,000 by pixels per second, e.g. 1280x720 at 30 fps gives 3,200,000
        // / 27,648,000, about 0.116.
        return 3_200_000f / (actualWidth * actualHeight * frameRate);
    }

}
