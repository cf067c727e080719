/*
 * Runs an offscreen EGL rendering thread that shares a given EGL context and drives a
 * ShareSessionState renderer on request. The constructor starts the thread at once. On its first
 * pass the thread creates the context and a width-by-height offscreen surface. It then sleeps on
 * lock until requestDraw or requestStop sets a flag and notifies. A stop takes precedence over a
 * pending draw, and several draw requests made before the thread wakes produce one frame.
 */
package com.bravonex.app.release.decoder;

import android.opengl.EGLContext;
import android.os.Process;

import com.bravonex.app.release.media.videorender.ShareSessionState;
import com.bravonex.baselib.gles.EglCore;
import com.bravonex.baselib.gles.OffscreenSurface;
import com.bravonex.baselib.util.AppLog;

public class EglRenderer {
    private OffscreenSurface eglSurface;
    private EglCore eglContext = null;
    private RenderThread renderThread;
    private ShareSessionState renderer;

    private int width;
    private int height;

    /**
     * Guards the three flags below. The render thread holds it while drawing, so requestDraw and
     * requestStop block until the current frame finishes.
     */
    private Object lock = new Object();
    private boolean surfaceReady = false;
    private boolean drawRequested = false;
    private boolean stopRequested = false;

    /**
     * Width and height are assigned before the thread starts, because its first pass reads them to
     * size the surface.
     */
    public EglRenderer(EGLContext eglShareContext, int width, int height, ShareSessionState renderer) {
        this.width = width;
        this.height = height;
        startRenderThread(eglShareContext, renderer);
    }

    public boolean isReady() {
        return renderer != null && renderer.isReady();
    }

    public void setPaused(boolean paused) {
        if (renderer != null) {
            renderer.setPaused(paused);
        }
    }

    private void startRenderThread(EGLContext eglShareContext, ShareSessionState renderer) {
        this.renderer = renderer;
        renderThread = new RenderThread(eglShareContext);
        renderThread.start();
    }

    public void requestDraw() {
        synchronized (lock) {
            drawRequested = true;
            lock.notifyAll();
        }
    }

    public void requestStop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    private class RenderThread extends Thread {
        /**
         * Separate from the outer eglContext field; the loop creates and releases only this one.
         */
        private EglCore eglContext = null;
        private EGLContext sharedContext;

        public RenderThread(EGLContext sharedContext) {
            this.sharedContext = sharedContext;
        }

        @Override
        public void run() {
            // Raises the thread to display priority before any EGL work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

            renderLoop();
        }

        private void renderLoop() {
            try {
                for (; ; ) {
                    synchronized (lock) {
                        if (!surfaceReady) {
                            surfaceReady = true;

                            eglContext = new EglCore(sharedContext, 0);
                            eglSurface = new OffscreenSurface(eglContext, width, height);
                            eglSurface.makeCurrent();

                            if (renderer != null && eglContext != null) {
                                renderer.onSurfaceCreated(null, null);
                                renderer.onSurfaceChanged(null, width, height);
                            }
                            // Skips the wait, so a stop or draw requested during setup is handled
                            // without another notify.
                            continue;

                        } else if (stopRequested) {
                            // Releases the renderer first, then the surface, then the context it
                            // was current on.
                            if (renderer != null) {
                                renderer.release();
                            }
                            if (eglSurface != null) {
                                eglSurface.release();
                            }
                            if (eglContext != null) {
                                eglContext.release();
                            }
                            return;

                        } else if (drawRequested) {
                            // Cleared before drawing. A request made during the draw blocks on
                            // lock and sets the flag again afterwards, giving one more frame.
                            drawRequested = false;

                            if (renderer != null) {
                                renderer.onDrawFrame(null);
                            }
                        }

                        lock.wait();
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt during the wait leaves the loop and ends the thread.
                AppLog.debug("latch is interrupted!");
            }
        }
    }
}
