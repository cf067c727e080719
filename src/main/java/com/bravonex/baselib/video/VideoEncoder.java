/*
 * Declares only the two calls and no state of its own; an implementation has to hand out its
 * surface before any onFrameAvailable can refer to a frame drawn into it.
 */
package com.bravonex.baselib.video;

import android.view.Surface;

/** A video encoder fed through a GL surface: the renderer draws each frame into getInputSurface(), then reports it. */
public interface VideoEncoder {
    Surface getInputSurface();

    /** A frame has been drawn into the input surface; transform is its texture matrix. */
    void onFrameAvailable(float[] transform);
}
