/*
 * Renderer that passes each decoded frame's buffers to a FrameEncoder built for the same size and
 * surface.
 */
package com.bravonex.app.release.codec;

import android.view.Surface;

import com.bravonex.app.release.videorender.EncoderBuffers;
import com.bravonex.app.release.videorender.encoder.FrameEncoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ByteBufferRenderer extends FrameRenderer{

    private FrameEncoder encoder;

    public ByteBufferRenderer(int width, int height, Surface surface) {
        super(width, height, surface);
        encoder = new FrameEncoder(width, height, getSurface(), new EncoderBuffers(width,height));
    }

    @Override
    public void onFrame(int bufferIndex, Buffer[] bytes, Long pts) {
        FrameEncoder curEncoder = encoder;
        // Frames with a null timestamp are dropped; bytes must have been created as a ByteBuffer
        // array or the cast throws, and the timestamp is scaled by 1000.
        if(curEncoder != null && pts != null) {
            curEncoder.submitFrame((ByteBuffer[]) bytes, pts* 1000L);
        }
    }
}
