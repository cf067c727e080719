/*
 * Renders each frame in three passes over two offscreen framebuffers. First, the external texture
 * is drawn into the cropped buffer, using the surface texture's transform and the crop
 * coordinates. Next, an initialized filter reads that texture into the filtered buffer. Last, the
 * target is bound and receives the background (or a clear), then the chosen texture at the fill
 * coordinates, then the overlay. Subclasses call compose from their frame callback, resizeLayers
 * from their size callback and releaseBuffers when they stop, all on the GL thread that owns these
 * buffers.
 */
package com.bravonex.app.release.player.videorender;

import android.content.Context;
import android.opengl.GLES20;

import com.bravonex.app.release.videorender.BaseVideoRenderer;
import com.bravonex.app.release.videorender.RenderHolder;
import com.bravonex.app.videoedit.VideoEditInfo;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Composes one edited video frame into a framebuffer: the decoded (OES) frame cropped into a
 * texture, the filter on it, then the background, the frame at its fill-mode coordinates and the
 * item overlay at the frame's time.
 */
abstract class CompositeRenderer extends BaseVideoRenderer {
    /**
     * Full-screen quad in clip space, ordered for a four-vertex triangle strip; it is the geometry
     * handed to the filter, the background and the overlay.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private final FloatBuffer cube = GlUtil.createFloatBuffer(CUBE);
    private final FloatBuffer plainCoords = GlUtil.createFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    private final float[] frameMatrix = new float[16];
    /**
     * Each pair holds a framebuffer id, then its colour texture id; zeros mean nothing is
     * allocated yet.
     */
    private int[] cropped = {0, 0};
    private int[] filtered = {0, 0};

    CompositeRenderer(Context context, RenderHolder renderHolder, VideoEditInfo editInfo) {
        super(context, renderHolder, editInfo);
    }

    /** Draws the frame presented at timestampUs into targetFrameBuffer (0 = the window). */
    void compose(int targetFrameBuffer, long timestampUs) {
        // Skips drawing until the viewport has a positive size, so no buffers are made at zero
        // size.
        if (viewportWidth <= 0 || viewportHeight <= 0) return;
        // The returned pair replaces the held one, so the ids drawn into below and freed later are
        // always the latest.
        cropped = GlUtil.prepareFrameBuffer(viewportWidth, viewportHeight, cropped[0], cropped[1]);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cropped[0]);
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        surfaceTexture.getTransformMatrix(frameMatrix);
        extFullFrame.drawFrame(textureId, mvpMatrix, frameMatrix, renderHolder.cropTextureBuffer);

        // Tracks which texture feeds the later passes: the cropped one, or the filtered one when a
        // filter ran.
        int frame = cropped[1];
        GPUImageFilter filter = renderHolder.getFilter();
        if (filter != null && filter.isInitialized()) {
            filtered = GlUtil.prepareFrameBuffer(viewportWidth, viewportHeight, filtered[0], filtered[1]);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, filtered[0]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            filter.onDraw(frame, cube, plainCoords);
            frame = filtered[1];
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        if (renderHolder.background != null) {
            renderHolder.background.draw(targetFrameBuffer, frame, cube, plainCoords);
        } else {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // Binds the target again so the frame lands in it, whatever the background's draw left
        // bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        fullFrame.drawFrame(frame, GlUtil.IDENTITY_MATRIX, textureMatrix, renderHolder.fillTextureBuffer);
        if (renderHolder.itemOverlay != null) {
            // The overlay takes milliseconds: a frame at 1,500,000 us has its items drawn at 1500
            // ms.
            renderHolder.itemOverlay.drawAt(targetFrameBuffer, cube, timestampUs / 1000L);
        }
    }

    /** Frees the composing framebuffers; call on the GL thread. */
    void releaseBuffers() {
        GlUtil.releaseFrameBuffer(cropped[0], cropped[1]);
        GlUtil.releaseFrameBuffer(filtered[0], filtered[1]);
        // Zeroed so a later compose starts from empty ids, not the deleted ones.
        cropped = new int[]{0, 0};
        filtered = new int[]{0, 0};
    }

    void resizeLayers(int width, int height) {
        // Dropping the buffers makes the next compose build them at the new viewport size; the
        // background and overlay are resized to match.
        releaseBuffers();
        if (renderHolder.background != null) renderHolder.background.resize(width, height);
        if (renderHolder.itemOverlay != null) renderHolder.itemOverlay.resize(width, height);
    }
}
