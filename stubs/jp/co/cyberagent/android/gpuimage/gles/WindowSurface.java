// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.WindowSurface.
package jp.co.cyberagent.android.gpuimage.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/** An EGL window surface on a Surface, SurfaceHolder or SurfaceTexture. */
public class WindowSurface {
    private final EglCore eglCore;
    private EGLSurface surface;
    private Surface androidSurface;
    private final boolean releaseSurface;

    public WindowSurface(EglCore eglCore, Object surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.releaseSurface = releaseSurface;
        if (surface instanceof Surface) androidSurface = (Surface) surface;
        this.surface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() { eglCore.makeCurrent(surface); }

    public boolean swapBuffers() { return eglCore.swapBuffers(surface); }

    public void setPresentationTime(long nsecs) { eglCore.setPresentationTime(surface, nsecs); }

    public int getWidth() { return eglCore.querySurface(surface, EGL14.EGL_WIDTH); }

    public int getHeight() { return eglCore.querySurface(surface, EGL14.EGL_HEIGHT); }

    public void release() {
        if (surface != null) eglCore.releaseSurface(surface);
        surface = null;
        if (androidSurface != null && releaseSurface) androidSurface.release();
        androidSurface = null;
    }
}
