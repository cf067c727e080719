/*
 * Only forwards the EglCore, the Surface and the release flag to GPUImage's WindowSurface.
 */
package com.bravonex.baselib.gles;

import android.view.Surface;

/** An EGL window surface on an encoder's or a view's Surface. */
public class WindowSurface extends jp.co.cyberagent.android.gpuimage.gles.WindowSurface {
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore, surface, releaseSurface);
    }
}
