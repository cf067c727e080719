/*
 * Base for per-frame sinks fixed at construction with a size and an output Surface; subclasses
 * receive each frame's buffer index, its buffers and a timestamp that may be null.
 */
package com.bravonex.app.release.codec;

import android.view.Surface;

import java.nio.Buffer;

public abstract class FrameRenderer {
    protected int width;
    protected int height;
    private Surface surface;

    public FrameRenderer(int width, int height, Surface surface) {
        this.width = width;
        this.height = height;
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    public abstract void onFrame(int bufferIndex, Buffer[] bytes, Long pts);
}
