/*
 * Only forwards the shared context and flags to GPUImage's EglCore, adding no behavior.
 */
package com.bravonex.baselib.gles;

import android.opengl.EGLContext;

/** The app's EGL display and context (GLES2), shared with GPUImage's helper of the same name. */
public class EglCore extends jp.co.cyberagent.android.gpuimage.gles.EglCore {
    public EglCore(EGLContext sharedContext, int flags) {
        super(sharedContext, flags);
    }
}
