/*
 * Stand-in for com.bravonex.soundtouch.SoundTouchStreamConverter, the JNI wrapper of the app's SoundTouch build (its
 * native library is not served). It changes the playback rate of interleaved 16-bit PCM in Java by linear resampling
 * (the pitch moves with the rate, unlike SoundTouch's time stretch); other sample sizes, and rate 1, pass through.
 */
package com.bravonex.soundtouch;

public class SoundTouchStreamConverter {
    private int inputType, channelCount, sampleRate, bytesPerSample, quality;
    private float rate;
    private byte[] buf = new byte[0];
    private int len;
    private double pos;

    public SoundTouchStreamConverter(int inputType, int channelCount, int sampleRate, int bytesPerSample, float playbackRate, int quality) {
        configure(inputType, channelCount, sampleRate, bytesPerSample, playbackRate, quality);
    }

    public void configure(int inputType, int channelCount, int sampleRate, int bytesPerSample, float playbackRate, int quality) {
        this.inputType = inputType;
        this.channelCount = Math.max(1, channelCount);
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        this.rate = playbackRate > 0 ? playbackRate : 1f;
        this.quality = quality;
    }

    public int getInputType() { return inputType; }
    public int getChannelCount() { return channelCount; }
    public int getSampleRate() { return sampleRate; }
    public int getBytesPerSample() { return bytesPerSample; }
    public int getQuality() { return quality; }

    public void putBytes(byte[] data) {
        if (len + data.length > buf.length) {
            byte[] grown = new byte[Math.max(buf.length * 2, len + data.length)];
            System.arraycopy(buf, 0, grown, 0, len);
            buf = grown;
        }
        System.arraycopy(data, 0, buf, len, data.length);
        len += data.length;
    }

    /** Fills out with converted bytes and returns how many; 0 once the input put so far is used up. */
    public int receiveBytes(byte[] out) {
        if (bytesPerSample != 2 || rate == 1f) {
            int n = Math.min(out.length, len);
            System.arraycopy(buf, 0, out, 0, n);
            drop(n);
            return n;
        }
        int frameBytes = 2 * channelCount, frames = len / frameBytes, written = 0;
        while (written + frameBytes <= out.length && pos + 1 < frames) {
            int i = (int) pos;
            double t = pos - i;
            for (int c = 0; c < channelCount; c++) {
                int s0 = sample(i, c), s1 = sample(i + 1, c);
                int v = (int) Math.round(s0 + (s1 - s0) * t);
                out[written++] = (byte) v;
                out[written++] = (byte) (v >> 8);
            }
            pos += rate;
        }
        int used = Math.min((int) pos, frames);
        drop(used * frameBytes);
        pos -= used;
        return written;
    }

    private int sample(int frame, int channel) {
        int at = (frame * channelCount + channel) * 2;
        return (short) ((buf[at] & 0xff) | (buf[at + 1] << 8));
    }

    private void drop(int bytes) {
        System.arraycopy(buf, bytes, buf, 0, len - bytes);
        len -= bytes;
    }

    public void clearBuffer(int type) {
        len = 0;
        pos = 0;
    }

    public void release() {
        buf = new byte[0];
        len = 0;
        pos = 0;
    }
}
