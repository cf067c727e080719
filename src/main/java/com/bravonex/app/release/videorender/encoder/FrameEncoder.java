/*
 * Adds nothing to SurfaceRenderer: the constructor only forwards the frame size, the encoder's
 * input surface and the YUV drawer that paints on it.
 */
package com.bravonex.app.release.videorender.encoder;

import android.view.Surface;

import com.bravonex.app.release.decoder.SurfaceRenderer;
import com.bravonex.app.release.videorender.EncoderBuffers;

/** Draws decoded frame buffers onto an encoder's input surface on its own GL thread (see SurfaceRenderer). */
public class FrameEncoder extends SurfaceRenderer {
    public FrameEncoder(int width, int height, Surface encoderSurface, EncoderBuffers renderer) {
        super(width, height, encoderSurface, renderer);
    }
}
