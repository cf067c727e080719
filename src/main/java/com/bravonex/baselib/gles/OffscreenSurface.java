/*
 * Owns one pbuffer from an EglCore: makeCurrent binds it on the calling thread, and release frees
 * it.
 */
package com.bravonex.baselib.gles;

import android.opengl.EGLSurface;

/** An EGL pbuffer of a fixed size, for rendering without a window. */
public class OffscreenSurface {
    private final EglCore eglCore;
    private EGLSurface surface;

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        surface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }

    public void release() {
        // Release is idempotent: the handle is nulled, so a second call does nothing.
        if (surface != null) eglCore.releaseSurface(surface);
        surface = null;
    }
}
