/*
 * Stand-in for com.bravonex.amf.NativeDecoder, the JNI decoder of the app's own FFmpeg build (libamf.so, not served).
 * The native library is absent here, so opening a file fails plainly with an IOException, which the decoders'
 * prepare() passes on; nothing can be decoded, so every other call reports that no file is open.
 */
package com.bravonex.amf;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeDecoder {
    private static IOException absent(String path) {
        return new IOException("native decoder (libamf) is not available; cannot open " + path);
    }

    private static IllegalStateException notOpen() {
        return new IllegalStateException("no file is open: the native decoder is not available");
    }

    public void openVideo(String path) throws IOException { throw absent(path); }
    public void prepareVideo() { throw notOpen(); }
    public int getVideoWidth() { throw notOpen(); }
    public int getVideoHeight() { throw notOpen(); }
    public int getColorFormat() { throw notOpen(); }
    public int decodeVideo(ByteBuffer[] planes) { throw notOpen(); }
    public long getVideoTimestamp() { throw notOpen(); }
    public void seekVideo(long timeUs) { throw notOpen(); }
    public void flushVideo() { throw notOpen(); }
    public void releaseVideo() { }

    public void openAudio(String path) throws IOException { throw absent(path); }
    public void configureAudio(int inputType, int channelCount, int sampleRate, int bytesPerSample, int frameCount) { throw notOpen(); }
    public int getAudioBufferSize() { throw notOpen(); }
    public int decodeAudio(ByteBuffer buffer) { throw notOpen(); }
    public long getAudioTimestamp() { throw notOpen(); }
    public void seekAudio(long timeUs) { throw notOpen(); }
    public void flushAudio() { throw notOpen(); }
    public void releaseAudio() { }
}
