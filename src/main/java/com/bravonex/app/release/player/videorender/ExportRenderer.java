/*
 * Renders into a private output framebuffer whose texture is passed on after every frame.
 * onSizeChanged must come first. It resizes the layers, rebuilds the output at the given size,
 * tells the listener the size and to start listening, and only then marks the renderer ready.
 * onEditInfoApplied then scales the items from the editor's view to the output and opens their
 * time range to the whole video. Frames keep being composed while paused; the pause is only passed
 * on as the skip flag.
 */
package com.bravonex.app.release.player.videorender;

import android.content.Context;
import android.opengl.Matrix;

import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.ItemHost;
import com.bravonex.app.release.media.videorender.ShareSessionState;
import com.bravonex.app.release.overlay.ItemOverlayRenderer;
import com.bravonex.app.release.videorender.RenderHolder;
import com.bravonex.app.videoedit.VideoEditInfo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;

/**
 * Draws the edited video off screen at the output size (driven by EglRenderer while saving) and
 * hands each composed frame to its listener for the encoder.
 */
public class ExportRenderer extends CompositeRenderer implements ShareSessionState {

    public interface Listener {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /** A composed frame is in textureHandle (framebuffer texture frameBufferHandle); skip when paused. */
        void onFrameAvailable(float[] matrix, int textureHandle, int frameBufferHandle, boolean skip);

        /** A new decoded frame is waiting: draw again. */
        void onFrameReady();

        /** The export surface exists: listen for decoded frames and start encoding. */
        void onFrameListen();
    }

    private final Listener listener;
    /**
     * The editor view's size, used only as the denominator when scaling items to the output.
     */
    private final int viewWidth, viewHeight;
    /**
     * Identity transform handed over with every frame, as the output texture is already composed.
     */
    private final float[] identity = new float[16];
    /**
     * Output framebuffer id, then texture id; zeros until onSizeChanged.
     */
    private int[] output = {0, 0};
    private boolean ready, paused;

    public ExportRenderer(Context context, int viewWidth, int viewHeight, int videoWidth, int videoHeight,
                          RenderHolder renderHolder, VideoEditInfo editInfo, Listener listener) {
        super(context, renderHolder, editInfo);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.listener = listener;
        Matrix.setIdentityM(identity, 0);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void requestRender() {
        if (listener != null) listener.onFrameReady();
    }

    @Override
    public void onInit(GL10 gl, EGLConfig eglConfig) {
        if (listener != null) listener.onSurfaceCreated(gl, eglConfig);
    }

    @Override
    public void onSizeChanged(GL10 gl, int width, int height) {
        resizeLayers(width, height);
        // Frees the previous output before making one at the new size, so repeated size changes
        // leave no older buffer held.
        GlUtil.releaseFrameBuffer(output[0], output[1]);
        output = GlUtil.prepareFrameBuffer(width, height, 0, 0);
        if (listener != null) {
            listener.onSurfaceChanged(gl, width, height);
            listener.onFrameListen();
        }
        // Set last, so isReady is true only after the output exists and the listener has been
        // told.
        ready = true;
    }

    @Override
    public void onFrame(GL10 gl, long timestamp) {
        compose(output[0], timestamp);
        // paused becomes skip: the frame is still drawn, and the listener decides whether to drop
        // it.
        if (listener != null) listener.onFrameAvailable(identity, output[1], output[1], paused);
    }

    @Override
    public void onRelease() {
        // Cleared first, so isReady reports false before any buffer is freed.
        ready = false;
        releaseBuffers();
        GlUtil.releaseFrameBuffer(output[0], output[1]);
        output = new int[]{0, 0};
    }

    @Override
    public void onEditInfoApplied() {
        // The overlay is made here, after onSizeChanged: items were laid out on the editor's view, so
        // scale them to the output, and load them for the whole video, as the preview is given them
        // (VideoPlayer.setItemTimeRange).
        ItemOverlayRenderer overlay = renderHolder.itemOverlay;
        ItemHost items = overlay != null ? overlay.getItemList() : null;
        if (items != null) {
            if (viewWidth > 0 && viewHeight > 0) {
                // Example: items laid out on a 540x960 view with a 1080x1920 output get a scale of
                // 2 on both axes; a zero view size leaves the scale unchanged.
                overlay.setViewScale(viewportWidth / (float) viewWidth, viewportHeight / (float) viewHeight);
            }
            // Iterates under the item host's monitor; code that changes the list must lock the
            // same object for this loop to see a stable list.
            synchronized (items) {
                for (BaseItem item : items.getItems()) overlay.setItemTimeRange(item, 0, Long.MAX_VALUE);
            }
        }
        // Asks the listener for a draw so the export picks up the new layout.
        requestRender();
    }

    @Override
    public void onReset() {
        requestRender();
    }
}
