/*
 * Drives the edit preview and export rendering. It owns a GLSurfaceView whose PreviewRenderer
 * draws on demand, and forwards each edit setting (rotation, crop, flips, backgrounds, filters,
 * overlay items, seek) to that renderer while it still exists. rebuildExportPipeline stops any
 * previous EglRenderer and builds an ExportRenderer, sized from the edit info and the view size,
 * with a new EglRenderer to drive it; renderFrame then asks that processor to draw. The view size
 * and rotation stored by setViewSize and setRotation are reused by the export path, so they need
 * to be set before a rebuild. VideoState is only stored and returned here.
 */
package com.bravonex.app.release.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.ItemHost;
import com.bravonex.app.release.aspect.AspectRatios;
import com.bravonex.app.release.videobackground.VideoBackground;
import com.bravonex.app.release.decoder.EglRenderer;
import com.bravonex.app.release.player.videorender.ExportRenderer;
import com.bravonex.app.release.player.videorender.PreviewRenderer;
import com.bravonex.app.release.videorender.RenderHolder;
import com.bravonex.app.videoedit.VideoEditInfo;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.TextureRotations;

/**
 * 影像編輯播放器類別，提供影像編輯播放與儲存匯出相關功能。
 */
public class VideoPlayer {

    private static final String TAG = VideoPlayer.class.getSimpleName();

    public enum VideoState {
        VIDEO_STATE_UNKNOWN,
        VIDEO_STATE_INITIALIZED,
        VIDEO_STATE_PLAYING,
        VIDEO_STATE_PAUSED,
        VIDEO_STATE_SAVE_PENDING,
        VIDEO_STATE_SAVING
    }

    private PreviewRenderer previewRenderer;
    private ExportRenderer exportRenderer;
    /**
     * Only the preview renderer uses this holder; each export rebuild creates its own
     * RenderHolder.
     */
    private RenderHolder renderState;
    private EglRenderer processor;

    private GLSurfaceView glView;

    private VideoEditInfo editInfo;

    private int rotation;
    private VideoState state;
    private int viewWidth;
    private int viewHeight;

    private float[] textureMatrix = new float[16];
    private float[] transformMatrix = new float[16];

    public VideoPlayer(Context context, VideoEditInfo editInfo, PreviewRenderer.Listener listener) {
        this.glView = new GLSurfaceView(context);
        // The view uses an OpenGL ES 2 context and an RGBA_8888 surface. It keeps the EGL context
        // across pause, so GL resources held by the renderer survive onPause.
        this.glView.setEGLContextClientVersion(2);
        this.glView.getHolder().setFormat(PixelFormat.RGBA_8888);
        this.glView.setPreserveEGLContextOnPause(true);
        this.editInfo = editInfo;
        this.renderState = new RenderHolder();
        this.previewRenderer = new PreviewRenderer(context, renderState, editInfo, listener);
        this.glView.setRenderer(previewRenderer);
        // In this mode a frame is drawn only when requestRender is called, not continuously.
        this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);


        Matrix.setIdentityM(textureMatrix, 0);
        Matrix.setIdentityM(transformMatrix, 0);

        this.state = VideoState.VIDEO_STATE_INITIALIZED;
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public void requestRender() {
        if (glView != null) {
            glView.requestRender();
        }
    }

    /**
     * This returns null once release has run on the GL thread and cleared the preview renderer.
     */
    public SurfaceTexture getPreviewTexture() {
        if (previewRenderer != null) {
            return previewRenderer.getSurfaceTexture();
        }
        return null;
    }

    /**
     * requestRender redraws the on-screen preview, while this method drives the export processor
     * instead. It does nothing unless rebuildExportPipeline has created one.
     */
    public void renderFrame() {
        if (processor != null) {
            processor.requestDraw();
        }
    }

    public SurfaceTexture getExportTexture() {
        if (exportRenderer != null) {
            return exportRenderer.getSurfaceTexture();
        }
        return null;
    }

    public PreviewRenderer getPreviewRenderer() {
        return previewRenderer;
    }

    public ExportRenderer getExportRenderer() {
        return this.exportRenderer;
    }

    /**
     * Preview teardown is queued onto the GL thread so the renderer is released where its GL
     * objects live. The glView field is cleared right after queuing, so requestRender and
     * rebuildExportPipeline do nothing afterwards. Until the queued task runs, the forwarding
     * setters still reach the preview renderer.
     */
    public void release() {
        synchronized (this) {
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (previewRenderer != null) {
                        previewRenderer.release();
                        previewRenderer = null;
                    }
                }
            });

            glView = null;
            if (processor != null) {
                processor.requestStop();
                processor = null;
            }
        }
    }

    public VideoState getState() {
        return this.state;
    }

    public void setState(VideoState state) {
        this.state = state;
    }

    /**
     * The size is kept for rebuildExportPipeline, which fits the export video into it.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        if (previewRenderer != null) {
            previewRenderer.setSurfaceSize(width, height);
        }
    }

    public void applyEditData(ItemHost itemHost) {
        if (previewRenderer != null && editInfo != null && itemHost != null) {
            previewRenderer.loadEditInfo(editInfo, itemHost);
        }
    }

    public void refresh() {
        if (previewRenderer != null) {
            previewRenderer.requestReset();
        }
    }

    /**
     * This is true only while an export processor exists and reports itself ready.
     */
    public boolean isProcessing() {
        return processor != null && processor.isReady();
    }

    public void setProcessorEnabled(boolean enable) {
        if (processor != null) {
            processor.setPaused(!enable);
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        if (previewRenderer != null) {
            previewRenderer.setDisplayRotation(rotation);
        }
    }

    public int getRotation() {
        // The display rotation and the edit's own rotation are added and wrapped. For example, 270
        // + 180 gives 450 % 360 = 90.
        return (this.rotation + ((editInfo != null) ? editInfo.rotation : 0)) % 360;
    }

    public int getVideoMode() {
        // When there is no edit info this returns 2.
        return (editInfo == null) ? 2 : editInfo.ratioType;
    }

    public void setAspectMode(int mode) {
        if (previewRenderer != null) {
            previewRenderer.setAspectMode(mode);
        }
    }

    public void setCropRect(Rect cropRect) {
        if (previewRenderer != null) {
            previewRenderer.setCropRect(cropRect);
        }
    }

    public void setVideoRotation(int degrees) {
        if (previewRenderer != null) {
            previewRenderer.setVideoRotation(degrees);
        }
    }

    public void flipHorizontal() {
        if (previewRenderer == null || editInfo == null) {
            return;
        }

        // When isOrthoRotation reports true for the combined rotation, a horizontal flip request
        // toggles the renderer's vertical flip instead. The new value is always the negation of
        // the flag currently stored in editInfo.
        if (!TextureRotations.isOrthoRotation(getRotation())) {
            previewRenderer.setFlipHorizontal(!editInfo.flipHorizontal);
        } else {
            previewRenderer.setFlipVertical(!editInfo.flipVertical);
        }
    }

    public void flipVertical() {
        if (previewRenderer == null || editInfo == null) {
            return;
        }

        // This mirrors flipHorizontal: for a rotation isOrthoRotation accepts, the vertical
        // request toggles the horizontal flag.
        if (!TextureRotations.isOrthoRotation(getRotation())) {
            previewRenderer.setFlipVertical(!editInfo.flipVertical);
        } else {
            previewRenderer.setFlipHorizontal(!editInfo.flipHorizontal);
        }
    }

    public void setBackgroundType(VideoBackground.BackgroundType backgroundType) {
        if (previewRenderer != null) {
            previewRenderer.setBackgroundType(backgroundType);
        }
    }

    public void setBlurBackground(int value) {
        if (previewRenderer != null) {
            // convert blur intensity by user value (0 to 100) to suitable percent value
            float percent = value / 100f * 5f;
            previewRenderer.setBlurBackground(percent);
        }
    }

    public void setColorBackground(int color) {
        if (previewRenderer != null) {
            previewRenderer.setColorBackground(color);
        }
    }

    public void setPatternBackground(int mainType, int subType) {
        if (previewRenderer != null) {
            previewRenderer.setPatternBackground(mainType, subType);
        }
    }

    public void setFileBackground(int sourceType, String path) {
        if (previewRenderer != null) {
            previewRenderer.setFileBackground(sourceType, path);
        }
    }

    public void setFilter(IFilterInfo filter) {
        if (previewRenderer != null) {
            previewRenderer.setFilter(filter);
        }
    }

    public void applyFilterEffect(FilterEffectMapper.EffectType effectType, float value) {
        if (previewRenderer != null) {
            previewRenderer.setEffectParam(effectType, value);
        }
    }

    public void setItemTimeRange(BaseItem item, long start, long end) {
        if (previewRenderer != null) {
            previewRenderer.addItemTimed(item, start, end);
        }
    }

    public void setItem(BaseItem item) {
        if (previewRenderer != null) {
            previewRenderer.addItem(item);
        }
    }

    public void setItems(List<BaseItem> list) {
        if (previewRenderer != null) {
            previewRenderer.addItems(list);
        }
    }

    public void removeItem(BaseItem item) {
        if (previewRenderer != null) {
            previewRenderer.removeItem(item);
        }
    }

    public void seekTo(long ms) {
        if (previewRenderer != null) {
            previewRenderer.seekOverlayTo(ms);
        }
    }

    /**
     * The old processor is stopped first so that two export loops never run at once. After
     * release, glView is null, so nothing is built and processor stays null. editInfo is
     * dereferenced here, so it must be non-null.
     */
    public void rebuildExportPipeline(Context context,
                                      ExportRenderer.Listener listener,
                                      ItemHost itemHost) {
        if (processor != null) {
            processor.requestStop();
            processor = null;
        }

        if (glView != null) {
            // fitSize returns the export video size as {width, height}, computed from the stored
            // view size and the edit's rotation.
            int[] size = AspectRatios.fitSize(editInfo, viewWidth, viewHeight, editInfo.rotation);

            int origWidth = glView.getWidth();
            int origHeight = glView.getHeight();
            int videoWidth = size[0];
            int videoHeight = size[1];
            RenderHolder renderHolder = new RenderHolder();
            exportRenderer = new ExportRenderer(
                    context, origWidth, origHeight, videoWidth, videoHeight, renderHolder, editInfo, listener);

            // The export renderer takes the same surface size and display rotation that the
            // preview was given.
            exportRenderer.setSurfaceSize(viewWidth, viewHeight);
            exportRenderer.setDisplayRotation(rotation);

            // The processor is created before applyEditInfo. It renders into exportRenderer at the
            // fitted video size.
            processor = new EglRenderer(null, videoWidth, videoHeight, exportRenderer);
            exportRenderer.applyEditInfo(editInfo, itemHost, size);
        }
    }
}
