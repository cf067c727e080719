/*
 * Sends decoded PCM to a movie encoder instead of a speaker, time-stretching it through the
 * inherited converter when one is present. The first writeAudio call anchors a PtsCalculator at
 * the incoming pts. Each converted chunk then gets a timestamp advanced by its byte length and
 * shifted by startPos before it goes to the encoder. configure must run before writeAudio, because
 * configure creates the calculator. Writes do nothing until setEncoder supplies an encoder. The
 * transport methods do nothing, and getPlayState always returns 0.
 */
package com.bravonex.app.release.audio;

import com.bravonex.app.release.aspect.LatchGate;
import com.bravonex.soundtouch.SoundTouchStreamConverter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;

public class AudioRecordSink extends AudioSink {
    private static final String RECORD_TAG = "[" + TAG + "_Record]";
    private TextureMovieEncoder movieEncoder;
    private byte[] writeBuffer;
    private List<Byte> pendingBytes = new LinkedList<>();
    private PtsCalculator ptsCalculator;

    private boolean ptsInitialized = false;

    public AudioRecordSink(long startPos, long endPos) {
        super(startPos, endPos);
    }

    public void setEncoder(TextureMovieEncoder encoder) {
        this.movieEncoder = encoder;
    }

    @Override
    public void configure(int inputType, int channelCount, int sampleRate, int bytesPerSample, int frameCount, float playbackRate, int quality, boolean muted) {
        super.configure(inputType, channelCount, sampleRate, bytesPerSample, frameCount, playbackRate, quality, muted);
        this.ptsCalculator = new PtsCalculator(channelCount, sampleRate, bytesPerSample);
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void flush() {
    }

    @Override
    public int getPlayState() {
        return 0;
    }

    @Override
    public int writeAudio(byte[] buffer, int bufferSize, long pts, LatchGate gate) {
        // The base time is taken from the very first call, even when that buffer is empty, because
        // this runs before the size check.
        if (!ptsInitialized) {
            ptsCalculator.setBaseTime(pts);
            ptsInitialized = true;
        }

        if (bufferSize == 0) {
            return 0;
        }

        pendingBytes.clear();

        int sum = 0;
        int converterSize = 0;
        SoundTouchStreamConverter newConverter = getConverter();
        if (movieEncoder != null) {
            if (newConverter != null) {

                if (writeBuffer == null || writeBuffer.length != bufferSize) {
                    writeBuffer = new byte[bufferSize];
                }
                System.arraycopy(buffer, 0, writeBuffer, 0, bufferSize);

                newConverter.putBytes(writeBuffer);
                boolean gateReleased = false;
                while ((converterSize = newConverter.receiveBytes(writeBuffer)) > 0) {

                    // Each chunk is copied into its own array because the next receiveBytes
                    // overwrites writeBuffer.
                    byte[] packedBytes = new byte[converterSize];
                    System.arraycopy(writeBuffer, 0, packedBytes, 0, converterSize);

                    // The calculator hands out consecutive timestamps, so converted audio stays
                    // continuous no matter what pts the later input buffers carry.
                    long calculatedPts = (ptsCalculator != null) ? ptsCalculator.nextTimestamp(converterSize) : pts;

                    sum += converterSize;
                    // Only the first converted chunk of a call counts down the gate.
                    if (gate != null && !gateReleased) {
                        gate.countDown();
                        gateReleased = true;
                    }
                    // Timestamps go to the encoder relative to startPos. For example, a chunk at
                    // 5,023,219 µs with startPos 5,000,000 is sent as 23,219.
                    movieEncoder.audioDataAvailable(calculatedPts - startPos, packedBytes);
                }
            } else if (bufferSize != 0) {
                // Without a converter, a copy trimmed to bufferSize is sent with the caller's pts
                // as given, and sum stays 0 for this call.
                movieEncoder.audioDataAvailable(pts, Arrays.copyOf(buffer, bufferSize));
            }
        }
        return sum;
    }

    /**
     * Turns byte counts into microsecond timestamps at a fixed rate set by the stream format.
     */
    static class PtsCalculator {
        private final float microsecondsPerByte;
        private long nextPts;

        /**
         * For stereo 16-bit audio at 44100 Hz the stream runs 2 * 44100 * 2 = 176400 bytes per
         * second, so each byte lasts about 5.669 µs.
         */
        public PtsCalculator(int channelCount, int sampleRate, int bytesPerSample) {
            this.microsecondsPerByte =
                    1000000.0f / (channelCount * sampleRate * bytesPerSample);
        }

        public void setBaseTime(long time) {
            this.nextPts = time;
        }

        /**
         * Returns the current timestamp and advances by len bytes' worth, truncated to whole
         * microseconds. For example, 4096 stereo 16-bit bytes at 44100 Hz advance the next
         * timestamp by about 23219 µs.
         */
        public long nextTimestamp(int len) {
            final long pts = nextPts;
            nextPts = pts + (long)(len * microsecondsPerByte);
            // A chunk short enough to add under 1 µs, or a length of 0, would leave the value
            // unchanged, so it is bumped by one.
            if (pts == nextPts) {
                // keep timestamps strictly increasing
                ++nextPts;
            }
            return pts;
        }
    }
}
