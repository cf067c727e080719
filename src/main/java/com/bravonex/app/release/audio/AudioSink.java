/*
 * Base for audio outputs. It holds the stream format, a position range and an optional
 * SoundTouchStreamConverter that subclasses use to change playback rate. configure records the
 * format and builds a converter only when channelCount is positive. setPlaybackRate and
 * configureConverter reconfigure an existing converter in place, or fall back to a full configure
 * when there is none. getConverter returns null whenever the static useSoundTouch switch is off,
 * so subclasses then handle raw PCM. getChannelMask maps channel counts 0 to 8 to Android output
 * masks for subclasses that create tracks.
 */
package com.bravonex.app.release.audio;

import android.media.AudioFormat;
import android.os.Build;

import com.bravonex.app.release.aspect.LatchGate;
import com.bravonex.soundtouch.SoundTouchStreamConverter;

public abstract class AudioSink {
    protected static final String TAG = AudioSink.class.getSimpleName();
    /**
     * This is static, so the switch is shared by every sink. getConverter is where it is read.
     */
    private static boolean useSoundTouch = true;
    /**
     * The position range is set via setPositionRange. The record sink subtracts startPos from
     * every timestamp it sends to the encoder.
     */
    protected long startPos;
    protected long endPos;
    private int inputType;
    private int bytesPerSample;
    private int channelCount;
    private int sampleRate;
    private int frameCount;
    private SoundTouchStreamConverter converter;
    private boolean muted = false;

    public AudioSink(long startPos, long endPos) {
        this.setPositionRange(startPos, endPos);
    }

    public void setPositionRange(long startPos, long endPos) {
        this.startPos = startPos;
        this.endPos = endPos;
    }

    public void configure(int inputType, int channelCount, int sampleRate, int bytesPerSample, int frameCount, float playbackRate, int quality, boolean muted) {
        this.inputType = inputType;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        this.frameCount = frameCount;
        // With zero channels no converter is built, and any converter from an earlier configure
        // stays in place.
        if (channelCount > 0) {
            this.converter = new SoundTouchStreamConverter(inputType, channelCount, sampleRate, bytesPerSample, playbackRate, quality);
        }
        // A stream with zero channels is always treated as muted, whatever the caller asked.
        this.muted = this.channelCount == 0 || muted;
    }

    public int getInputType() {
        return inputType;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public SoundTouchStreamConverter getConverter() {
        return useSoundTouch ? converter : null;
    }

    public abstract void start();

    public abstract void pause();

    public abstract void flush();

    public abstract int getPlayState();

    public abstract int writeAudio(byte[] buffer, int size, long pts, LatchGate gate);

    /**
     * The format is read back from the current converter and frameCount from the stored field, so
     * only the rate changes. Without a converter this method does nothing.
     */
    public void setPlaybackRate(float playbackRate) {
        if (converter != null) {
            configureConverter(converter.getInputType(), converter.getChannelCount(), converter.getSampleRate(), converter.getBytesPerSample(), frameCount, playbackRate, converter.getQuality());
        }
    }

    /**
     * The fallback calls configure, which subclasses override, so on the playback sink it also
     * rebuilds the AudioTrack. It keeps the current muted flag.
     */
    public void configureConverter(int inputType, int channelCount, int sampleRate, int bytesPerSample, int frameCount, float playbackRate, int quality) {
        if (converter != null) {
            converter.configure(inputType, channelCount, sampleRate, bytesPerSample, playbackRate, quality);
        } else {
            configure(inputType, channelCount, sampleRate, bytesPerSample, frameCount, playbackRate, quality, muted);
        }
    }

    /**
     * A count of 0 yields an empty mask of 0. Any count above 8 or below 0 falls through the
     * switch to the exception.
     */
    protected int getChannelMask(int channelCount) throws IllegalArgumentException {
        switch (channelCount) {
            case 0:
                return 0;
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            case 5:
                return AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            case 6:
                return AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | AudioFormat.CHANNEL_OUT_BACK_RIGHT
                        | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
            case 7:
                return AudioFormat.CHANNEL_OUT_STEREO
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                        | AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | AudioFormat.CHANNEL_OUT_BACK_RIGHT
                        | AudioFormat.CHANNEL_OUT_BACK_CENTER
                        | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
            case 8:
                // Either branch sets eight channel bits. From M onward the extra pair is side left
                // and right; before that it is front left and right of center.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return AudioFormat.CHANNEL_OUT_STEREO
                            | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                            | AudioFormat.CHANNEL_OUT_SIDE_LEFT
                            | AudioFormat.CHANNEL_OUT_SIDE_RIGHT
                            | AudioFormat.CHANNEL_OUT_BACK_LEFT
                            | AudioFormat.CHANNEL_OUT_BACK_RIGHT
                            | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
                } else {
                    return AudioFormat.CHANNEL_OUT_STEREO
                            | AudioFormat.CHANNEL_OUT_FRONT_CENTER
                            | AudioFormat.CHANNEL_OUT_BACK_LEFT
                            | AudioFormat.CHANNEL_OUT_BACK_RIGHT
                            | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER
                            | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER
                            | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
                }
        }
        throw new IllegalArgumentException("Invalid number of audio channels!");
    }

    /**
     * The buffer is cleared before release, and the field is nulled so getConverter then returns
     * null. A second call does nothing, and a later configure with channels builds a fresh
     * converter.
     */
    public void releaseConverter() {
        if (converter != null) {
            converter.clearBuffer(converter.getInputType());
            converter.release();
            converter = null;
        }
    }

    /**
     * This only stores the flag. Subclasses override it to apply the flag to their output.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
