/*
 * Composes straight into framebuffer 0, the view's window, and forwards the renderer's lifecycle
 * to its listener. Size changes only resize the layers, since it keeps no output buffer of its
 * own. Each drawn frame reports its time, and release frees the shared buffers before announcing
 * the stop.
 */
package com.bravonex.app.release.player.videorender;

import android.content.Context;

import com.bravonex.app.release.videorender.RenderHolder;
import com.bravonex.app.videoedit.VideoEditInfo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Draws the edited video into the editor's GLSurfaceView and reports the preview's life to its listener. */
public class PreviewRenderer extends CompositeRenderer {

    public interface Listener {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /** The renderer was released. */
        void onPreviewStopped();

        /** A frame presented at this time (us) was drawn. */
        void onPreviewTime(long recordedTime);

        /** The preview was reset (a save that waits for it then builds its export pipeline). */
        void onPreviewSetup();

        /** Something changed and the view should draw again. */
        void onPreviewFrameReady();
    }

    private final Listener listener;

    public PreviewRenderer(Context context, RenderHolder renderHolder, VideoEditInfo editInfo, Listener listener) {
        super(context, renderHolder, editInfo);
        this.listener = listener;
    }

    @Override
    public void requestRender() {
        if (listener != null) listener.onPreviewFrameReady();
    }

    @Override
    public void onInit(GL10 gl, EGLConfig eglConfig) {
        if (listener != null) listener.onSurfaceCreated(gl, eglConfig);
    }

    @Override
    public void onSizeChanged(GL10 gl, int width, int height) {
        resizeLayers(width, height);
        if (listener != null) listener.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onFrame(GL10 gl, long timestamp) {
        compose(0, timestamp);
        // Reported after compose, so the listener only sees times of frames already drawn.
        if (listener != null) listener.onPreviewTime(timestamp);
    }

    @Override
    public void onRelease() {
        // Frees the buffers before telling the listener, so the stop is reported only once they
        // are gone.
        releaseBuffers();
        if (listener != null) listener.onPreviewStopped();
    }

    @Override
    public void onEditInfoApplied() {
        requestRender();
    }

    @Override
    public void onReset() {
        // Unlike the export side, a reset does not redraw; it hands control to the listener's
        // setup step.
        if (listener != null) listener.onPreviewSetup();
    }
}
