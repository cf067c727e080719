/*
 * Plays PCM audio through an Android AudioTrack in streaming mode, and can first pass each buffer
 * through the converter it inherits. configure sizes and rebuilds the track, sets its volume, and
 * then hands the format to the base class, which creates the converter when there is at least one
 * channel. writeAudio puts each buffer into the converter and writes its output to the track, or
 * writes the raw buffer when there is no converter. start, pause, flush and getPlayState forward
 * to the track when it exists, and flush also clears the converter's buffered data.
 */
package com.bravonex.app.release.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bravonex.app.release.aspect.LatchGate;
import com.bravonex.soundtouch.SoundTouchStreamConverter;

public class AudioPlaybackSink extends AudioSink {
    private static final String PLAYBACK_TAG = "[" + TAG + "_Playback]";
    private AudioTrack audioTrack;
    private byte[] writeBuffer;

    public AudioPlaybackSink(long startPos, long endPos) {
        super(startPos, endPos);
    }

    @Override
    public void configure(int inputType, int channelCount, int sampleRate, int bytesPerSample, int frameCount, float playbackRate, int quality, boolean muted) {
        int chunkNum = 1;
        int bufferPerChunk = 0;

        int audioOutBufferSize =
                AudioTrack.getMinBufferSize(
                        sampleRate,
                        getChannelMask(channelCount),
                        AudioFormat.ENCODING_PCM_16BIT);

        // getMinBufferSize returns a positive size on success and an error code otherwise. On
        // success each channel gets a chunk of twice the minimum. On failure a single chunk of
        // frameCount bytes is used.
        if (audioOutBufferSize > 0) {
            bufferPerChunk = audioOutBufferSize * 2;
            chunkNum = channelCount;
        } else {
            bufferPerChunk = frameCount;
        }

        // each channel needs a chunk
        int audioShortBufferSize = bufferPerChunk * chunkNum;
        int frameSize = channelCount * bytesPerSample;
        // The track buffer is the smaller of the chunk total and frameCount, rounded up to whole
        // frames. For example, stereo 16-bit audio has a frameSize of 4, so with frameCount 4098
        // and a larger chunk total the buffer is ceil(4098 / 4) * 4 = 4100 bytes.
        int audioBufferSize =
                (int) Math.ceil((double) ((audioShortBufferSize > frameCount) ? frameCount : audioShortBufferSize) / frameSize) * frameSize;

        // Releasing the old track before replacing it means a repeated configure does not leave
        // the previous native track allocated.
        if (audioTrack != null) {
            audioTrack.release();
        }
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                getChannelMask(channelCount),
                AudioFormat.ENCODING_PCM_16BIT,
                audioBufferSize,
                AudioTrack.MODE_STREAM);

        // The track volume follows only the muted argument. The base class also forces muted on
        // when there are zero channels.
        float volume = muted ? AudioTrack.getMinVolume() : AudioTrack.getMaxVolume();
        audioTrack.setVolume(volume);
        super.configure(inputType, channelCount, sampleRate, bytesPerSample, frameCount, playbackRate, quality, muted);
    }

    @Override
    public void setMuted(boolean muted) {
        super.setMuted(muted);
        if (audioTrack != null) {
            float volume = muted ? AudioTrack.getMinVolume() : AudioTrack.getMaxVolume();
            audioTrack.setVolume(volume);
        }
    }

    @Override
    public void start() {
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    public void pause() {
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    @Override
    public void flush() {
        if (audioTrack != null) {
            audioTrack.flush();
        }
        SoundTouchStreamConverter newConverter = getConverter();
        if (newConverter != null) {
            newConverter.clearBuffer(newConverter.getInputType());
        }
    }

    @Override
    public int getPlayState() {
        return audioTrack != null ? audioTrack.getPlayState() : AudioTrack.PLAYSTATE_STOPPED;
    }

    @Override
    public int writeAudio(byte[] buffer, int bufferSize, long pts, LatchGate gate) {
        int sum = 0;
        SoundTouchStreamConverter newConverter = getConverter();
        if (audioTrack != null) {
            if (newConverter != null) {
                int processLength;
                // writeBuffer is reused across calls and reallocated only when bufferSize changes.
                // The copy hands the converter exactly bufferSize bytes even when the caller's
                // array is longer.
                if (writeBuffer == null || writeBuffer.length != bufferSize) {
                    writeBuffer = new byte[bufferSize];
                }
                System.arraycopy(buffer, 0, writeBuffer, 0, bufferSize);
                newConverter.putBytes(writeBuffer);

                // receiveBytes overwrites writeBuffer and returns the number of bytes produced.
                // The loop writes each batch to the track until the converter has nothing left.
                // sum adds up what write reports.
                while ((processLength = newConverter.receiveBytes(writeBuffer)) > 0) {
                    sum += audioTrack.write(writeBuffer, 0, processLength);
                }
            } else {
                sum += audioTrack.write(buffer, 0, bufferSize);
            }
        }

        // The gate is counted down at most once per call, and only when something was written.
        if (gate != null && sum > 0) {
            gate.countDown();
        }
        return sum;
    }
}
