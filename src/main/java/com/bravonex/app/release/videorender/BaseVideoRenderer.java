/*
 * Renders video frames that are decoded into an external OES texture. It applies edit state to
 * them: crop, fill mode, rotation, flips, a GPUImage filter with effect parameters, a background
 * and an item overlay. onSurfaceCreated builds the texture, its SurfaceTexture and the draw
 * programs, and onSurfaceChanged rebuilds the layout buffers. onDrawFrame first drains a queue of
 * edit tasks, then latches the newest frame and passes it with its timestamp to the subclass
 * through onFrame. Most public setters change nothing directly: they wrap the change in a Runnable
 * on pendingTasks and call requestRender, so edits and GL calls run on the GL thread in the order
 * they were queued.
 */
package com.bravonex.app.release.videorender;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.ItemHost;
import com.bravonex.app.release.videobackground.VideoBackground;
import com.bravonex.app.release.overlay.ItemOverlayRenderer;
import com.bravonex.app.release.aspect.AspectRatios;
import com.bravonex.app.videoedit.VideoEditInfo;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.bitmap.ImageAdjustments;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.filter.FilterManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch2Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch3Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.gles.FullFrameRect;
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram;
import jp.co.cyberagent.android.gpuimage.TextureRotations;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public abstract class BaseVideoRenderer implements GLSurfaceView.Renderer {

    private final String tag = BaseVideoRenderer.class.getSimpleName();

    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Width over height of the surface, used for the fill-mode ratios; it stays 0 until
     * setSurfaceSize runs.
     */
    private float aspectRatio;

    protected Context context;

    /**
     * Holds the crop and fill texture-coordinate buffers, the active filter and filter info, the
     * background and the item overlay; queued tasks replace these on the GL thread.
     */
    protected RenderHolder renderHolder;
    /**
     * The 2D-texture program, shared by fullFrame and by every item overlay created after the
     * surface exists.
     */
    protected Texture2dProgram textureProgram;
    /**
     * Draws the external OES texture, and is also the object that creates textureId.
     */
    protected FullFrameRect extFullFrame;
    protected FullFrameRect fullFrame;

    protected int rotation; // display rotation in degree

    private String glRenderer;
    private final String slowGpuList = "PowerVR SGX 544MP2,Mali-450 MP4,VideoCore IV HW,Mali-400 MP2,PowerVR SGX 544MP,Adreno (TM) 304,Viva    nte GC7000UL,Adreno (TM) 306,Intel(R) HD Graphics for BayTrail,Adreno (TM) 308,Mali-400 MP,PowerVR Rogue G6200,Adreno (TM) 305,Mali-T624,Mali-450 MP,Adreno     (TM) 405,Adreno (TM) 320,Adreno (TM) 420,Mali-T860,PowerVR Rogue G6430,Adreno (TM) 418,Mali-T720,Mali-T628,Adreno (TM) 330,Adreno (TM) 510,Mali-T830,Adreno     (TM) 506,Adreno (TM) 505,Mali-T760";

    protected int viewportWidth;        // viewport buffer width
    protected int viewportHeight;       // viewport buffer height
    /**
     * Stays -1 until onSurfaceCreated, and getSurfaceTexture returns null while it is -1.
     */
    protected int textureId = -1;       // oes texture
    protected int fillMode = 0;
    protected int lastFillMode = -1;
    protected int frameIndex = 0;
    protected int frameCount = -1;

    protected float[] mvpMatrix = new float[16]; // viewport transform matrix
    protected float[] textureMatrix = new float[16]; // texture transform matrix

    /**
     * Guarded by its own monitor: setters add to it from any thread, and runPendingTasks drains it
     * under the same lock.
     */
    protected Queue<Runnable> pendingTasks = new LinkedList<>(); // gl thread pending tasks
    /**
     * Used by onDrawFrame only when the SurfaceTexture reports a zero timestamp.
     */
    private long timestamp = 0; // presented timestamp of recorded frame
    /**
     * Set by release; every queued task checks it, so queued work does nothing after release, and
     * onDrawFrame stops before latching a frame.
     */
    private boolean released = false;
    /**
     * True when the GL renderer string matches an entry of slowGpuList.
     */
    private boolean slowGpu = false;

    /**
     * Edit state that queued tasks update on the GL thread; layout, rotation and flip tasks leave
     * it alone when it is null.
     */
    VideoEditInfo editInfo;

    /**
     * Kept from onSurfaceCreated and cleared by release.
     */
    GL10 gl;
    EGLConfig eglConfig;

    /**
     * Bound to textureId and receives the decoded frames; it is replaced whenever a new GL context
     * is created.
     */
    protected SurfaceTexture surfaceTexture;

    public BaseVideoRenderer(Context context, RenderHolder renderHolder, VideoEditInfo editInfo){

        this.context = context;
        // renderHolder is never null after construction, though later methods still check it.
        this.renderHolder = renderHolder != null ? renderHolder : new RenderHolder();
        this.editInfo = editInfo;

    }

    /**
     * Fallback presentation time for frames whose SurfaceTexture timestamp is zero; onDrawFrame
     * passes it on unchanged, while real timestamps are divided by 1000.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Stored on the caller's thread and read by onSurfaceCreated, getSurfaceTexture and both
     * layout builders. Until this runs the values are zero, so the SurfaceTexture gets a zero
     * default buffer size. A height of 0 makes the ratio infinite or NaN.
     */
    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        aspectRatio = (float) surfaceWidth / surfaceHeight;
    }

    /**
     * Recomputes mvpMatrix at once on the caller's thread, not through the task queue; the layout
     * buffers are not refreshed here.
     */
    public void setDisplayRotation(int rotation) {
        this.rotation = rotation;
        updateMatrix();
    }

    /**
     * Combines the display rotation with the video's edit rotation, e.g. 270 display + 180 video =
     * 450 % 360 = 90. Java's % keeps the sign of the dividend, so a negative sum stays negative.
     */
    public int getRotation() {
        return (rotation + (editInfo != null ? editInfo.rotation : 0)) % 360;
    }

    /**
     * Builds mvpMatrix as a rotation about the z axis by getRotation degrees; p is identity, so
     * the product is just the rotation.
     */
    private void updateMatrix(){

        float[] p = new float[16];
        float[] r = new float[16];
        int rotation = getRotation();

        Matrix.setIdentityM(p, 0);
        Matrix.setIdentityM(r, 0);
        Matrix.setRotateM(r, 0, (float) rotation, 0.0f, 0.0f, 1.0f);
        Matrix.multiplyMM(mvpMatrix, 0, p, 0, r, 0);
    }

    /**
     * Returns null while textureId is -1. Each new GL context releases the earlier SurfaceTexture
     * and makes a new one, so a reference taken before a context change is stale.
     */
    public SurfaceTexture getSurfaceTexture(){
        if(textureId ==  -1){
            return null;
        }
        if(surfaceTexture == null){
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setDefaultBufferSize(surfaceWidth, surfaceHeight);
        }
        return surfaceTexture;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){

        this.gl = gl;
        this.eglConfig = config;

        // GL_RENDERER names the GPU. Entries match by substring, and empty entries from the split
        // are skipped.
        glRenderer = GLES20.glGetString(GL10.GL_RENDERER);
        if (glRenderer != null) {
            for (String item : slowGpuList.split(",")) {
                if (!TextUtils.isEmpty(item) && glRenderer.contains(item)) {
                    AppLog.debug("It's slow GPU renderer!!!");
                    slowGpu = true;
                    break;
                }
            }
        }

        // The OES program draws the decoder's external texture and the 2D program draws filtered
        // or overlay content. textureId comes from the external-texture frame, so it is an OES
        // texture.
        textureProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        extFullFrame = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT),false);
        textureId = extFullFrame.createTextureObject();
        fullFrame = new FullFrameRect(textureProgram,true);

        // A SurfaceTexture from an earlier context refers to a texture that no longer exists, so
        // it is released and a new one is bound to the new textureId.
        if (surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(surfaceWidth, surfaceHeight);


        // Subclass setup runs after the texture and programs exist, so onInit may use textureId,
        // fullFrame and extFullFrame.
        onInit(gl,config);

        // A new context has no size-dependent state yet, so the next onSurfaceChanged must rebuild it.
        viewportWidth = 0;
        viewportHeight = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height){
        // Skipping an unchanged size avoids rebuilding the layout and the subclass's
        // size-dependent state. onSurfaceCreated zeroes the viewport, so the first non-empty size
        // after it always passes.
        if(viewportWidth!=width
                || this.viewportHeight!=height) {
            viewportWidth = width;
            this.viewportHeight = height;
            // Layout buffers are rebuilt before the viewport and the subclass hook, so
            // onSizeChanged sees current texture coordinates.
            refreshLayout();
            GLES20.glClearColor(0.153f, 0.153f, 0.153f, 1.0f);

            /* disable depth test */
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glViewport(0, 0, width, height);

            onSizeChanged(gl,width,height);
        }

    }

    @Override
    public void onDrawFrame(GL10 gl){
        synchronized (this) {
            // Until a SurfaceTexture exists nothing is drawn and queued tasks stay in the queue.
            if (surfaceTexture != null) {

                // Queued edits run before the frame is latched, so this frame already uses them.
                // They run even after release, but each returns early once released is set.
                runPendingTasks();

                if (released)
                    return;

                long presentedTime = 0;
                try {
                    /* update texture */
                    surfaceTexture.updateTexImage();
                    // SurfaceTexture reports nanoseconds, and dividing by 1000 gives microseconds,
                    // e.g. 33,366,000 ns becomes 33,366. A zero timestamp falls back to the value
                    // from setTimestamp.
                    presentedTime = surfaceTexture.getTimestamp();
                    if (presentedTime == 0)
                        presentedTime = timestamp;
                    else
                        presentedTime /= 1000L;
                } catch (Exception e) {
                    // If latching fails, the frame is skipped and onFrame is not called.
                    AppLog.debug("exception happens while updating tex image!");
                    return;
                }

                onFrame(gl, presentedTime);
            }
        }


    }

    /**
     * onRelease runs first, while released is still false, so subclass cleanup happens before
     * queued tasks start returning early.
     */
    public void release() {

        onRelease();

        eglConfig = null;
        gl = null;

        released = true;
    }

    /**
     * Has the subclass reset itself through onReset on the GL thread when the next frame is drawn.
     */
    public void requestReset() {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    onReset();
                }
            };

            // Every edit still waiting in the queue is dropped, so setter calls made before this
            // and not yet drawn are lost.
            pendingTasks.clear();
            pendingTasks.add(runnable);
        }

        requestRender();
    }

    /**
     * The mode goes into editInfo.fillMode, not into this class's fillMode field, and
     * refreshLayout then rebuilds the fill buffer from it.
     */
    public void setAspectMode(final int mode) {

        synchronized (pendingTasks) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (editInfo != null)
                        editInfo.fillMode = mode;

                    refreshLayout();
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    /**
     * The Rect is copied only when the task runs on the GL thread, so the copy picks up any change
     * the caller makes before then.
     */
    public void setCropRect(final Rect rect) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (editInfo != null)
                        editInfo.cropRect = new Rect(rect);

                    refreshLayout();
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    // update edit info on GL thread

    protected void refreshLayout() {

        // The crop buffer is built first, then the fill buffer. Both are skipped when editInfo is
        // null, which leaves the previous buffers in renderHolder.
        if (editInfo != null) {
            updateCropBuffer(editInfo.cropRect);
            updateTextureCoords(editInfo.fillMode);
        }
    }

    /**
     * Fits the video into the target aspect by narrowing one axis of the fill texture coordinates
     * around the centre; the matching scale is also written to textureMatrix.
     */
    private void updateTextureCoords(int fillMode) {

        float textureRatio = 0f;
        float videoRatio = 0f;

        // parse target texture ratio; mode 2 follows the video's own ratio
        if (fillMode == 2) {
            // Mode 2 targets the surface ratio itself, inverted when isOrthoRotation holds for the
            // combined rotation, e.g. a 1080x1920 surface gives 0.5625, or 1.778 when inverted.
            textureRatio = TextureRotations.isOrthoRotation(getRotation()) ? 1.0f / aspectRatio : aspectRatio;
        } else {
            // Every other mode takes its fixed ratio from AspectRatios.
            textureRatio = AspectRatios.ratioValue(fillMode);
        }

        // parse source texture ratio
        if (editInfo != null && editInfo.cropRect != null)
            videoRatio = editInfo != null && TextureRotations.isOrthoRotation(editInfo.rotation) ? editInfo.cropRect.height() / (float) editInfo.cropRect.width() : editInfo.cropRect.width() / (float) editInfo.cropRect.height();
        else
            videoRatio = TextureRotations.isOrthoRotation(getRotation()) ? 1.0f / aspectRatio : aspectRatio;

        // videoRatio is crop height over width when the edit rotation isOrthoRotation, otherwise
        // width over height; it falls back to the surface ratio without a crop. Example: target
        // 1.778 and video 1.0 give scale 1.778, half = 0.5/1.778 = 0.281, so y spans 0.219 to
        // 0.781. Target 0.5625 and video 1.0 give half = 0.281, so x spans 0.219 to 0.781.
        float scale = textureRatio / videoRatio;

        // Works on a copy, so the library's constant quad is not changed. Indices 0,2,4,6 hold x
        // and indices 1,3,5,7 hold y.
        float[] textureBuffer = Arrays.copyOf(TextureRotationUtil.TEXTURE_NO_ROTATION, TextureRotationUtil.TEXTURE_NO_ROTATION.length);
        float[] p = new float[16];
        float[] r = new float[16];
        float[] s = new float[16];

        Matrix.setIdentityM(p, 0);
        Matrix.setIdentityM(r, 0);
        Matrix.setIdentityM(s, 0);
        Matrix.setIdentityM(textureMatrix, 0);

        if (textureRatio > videoRatio) {
            /* crop the texture's y range */
            Matrix.scaleM(s, 0, 1.0f / scale, 1.0f, 1.0f);
            Matrix.multiplyMM(textureMatrix, 0, p, 0, s, 0);
            float half = 0.5f / scale;
            // The first two vertices keep the larger y and the last two the smaller, matching the
            // order of the copied quad.
            textureBuffer[1] = textureBuffer[3] = half + 0.5f;
            textureBuffer[5] = textureBuffer[7] = 0.5f - half;
        } else {
            /* crop the texture's x range */
            Matrix.scaleM(s, 0, 1.0f, scale, 1.0f);
            Matrix.multiplyMM(textureMatrix, 0, p, 0, s, 0);
            float half = scale * 0.5f;
            textureBuffer[0] = textureBuffer[4] = 0.5f - half;
            textureBuffer[2] = textureBuffer[6] = half + 0.5f;
        }

        // clear resets position and limit, and position(0) leaves the buffer ready to be read from
        // the start.
        renderHolder.fillTextureBuffer.clear();
        renderHolder.fillTextureBuffer.put(textureBuffer).position(0);
    }

    /**
     * Turns the pixel crop rectangle into normalised texture coordinates, rotates them for the
     * display rotation, then flips them as editInfo asks.
     */
    private void updateCropBuffer(Rect crop) {

        // The crop is measured against the surface size, swapped when the display rotation (not
        // the combined one) isOrthoRotation. A null crop covers the whole texture, 0 to 1 on both
        // axes.
        int w = TextureRotations.isOrthoRotation(rotation) ? surfaceHeight : surfaceWidth;
        int h = TextureRotations.isOrthoRotation(rotation) ? surfaceWidth : surfaceHeight;
        float left = crop == null ? 0f : crop.left / (float) w;
        float top = crop == null ? 0f : crop.top / (float) h;
        float right = crop == null ? 1f : crop.right / (float) w;
        float bottom = crop == null ? 1f : crop.bottom / (float) h;
        RectF coord = new RectF(left, top, right, bottom);
        coord = rotateRect(coord, rotation);

        // Vertex order is left-bottom, right-bottom, left-top, right-top. Example: a 1080x1920
        // surface at rotation 0 with crop (0,480,1080,1440) gives top 0.25 and bottom 0.75, so the
        // buffer is {0,0.75, 1,0.75, 0,0.25, 1,0.25}.
        float[] textureBuffer = new float[8];
        textureBuffer[0] = coord.left;
        textureBuffer[1] = coord.bottom;
        textureBuffer[2] = coord.right;
        textureBuffer[3] = coord.bottom;
        textureBuffer[4] = coord.left;
        textureBuffer[5] = coord.top;
        textureBuffer[6] = coord.right;
        textureBuffer[7] = coord.top;

        if(editInfo!=null){
            // Flips apply after rotation, so they act on the rotated coordinates.
            textureBuffer = TextureRotations.flipTextureBuffer(textureBuffer,editInfo.flipHorizontal,editInfo.flipVertical);
        }

        renderHolder.cropTextureBuffer.clear();
        renderHolder.cropTextureBuffer.put(textureBuffer).position(0);
    }

    /**
     * Rotates a normalised rectangle inside the unit square. A null source is returned unchanged,
     * as is any angle outside -360..360. So is any angle that is not 90, 180 or 270 after
     * wrapping, which includes 0.
     */
    private RectF rotateRect(RectF source, int rotation) {

        if (source == null || rotation < -360 || rotation > 360)
            return source;

        RectF result = source;
        // Negative angles wrap, e.g. -90 becomes 270; both 360 and -360 reduce to 0.
        if (rotation < 0)
            rotation += 360;
        rotation = rotation % 360;

        if (rotation == Rotation.ROTATION_90.asInt()) {
            // RectF keeps the values as given, so left may exceed right. At 90 degrees,
            // (0,0.25,1,0.75) becomes (0.75,1,0.25,0), and updateCropBuffer writes those corners
            // as they are.
            RectF rotateCoord = new RectF(
                    source.bottom,
                    1 - source.left,
                    source.top,
                    1 - source.right);
            result = rotateCoord;
        } else if (rotation == Rotation.ROTATION_180.asInt()) {
            RectF rotateCoord = new RectF(
                    1 - source.right,
                    1 - source.bottom,
                    1 - source.left,
                    1 - source.top);
            result = rotateCoord;
        } else if (rotation == Rotation.ROTATION_270.asInt()) {
            RectF rotateCoord = new RectF(
                    1 - source.top,
                    source.right,
                    1 - source.bottom,
                    source.left);
            result = rotateCoord;
        }

        return result;
    }

    /**
     * Each background setter records the choice in editInfo and pushes it to
     * renderHolder.background on the GL thread. While applyEditInfo has not yet created a
     * background, the setter changes nothing.
     */
    public void setBackgroundType(final VideoBackground.BackgroundType type) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (editInfo != null && type != null && renderHolder != null && renderHolder.background != null) {
                        editInfo.backgroundType = type.getId();
                        renderHolder.background.setBackgroundType(type);
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    public void setBlurBackground(final float blur) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (renderHolder != null && renderHolder.background != null && editInfo != null) {
                        editInfo.backgroundType = VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_BLUR_CONTENT.getId();
                        editInfo.blurRadius = blur;
                        renderHolder.background.setBackgroundType(VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_BLUR_CONTENT);
                        renderHolder.background.setBlurSize(blur);
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    public void setColorBackground(final int color) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (renderHolder != null && renderHolder.background != null && editInfo != null) {
                        editInfo.backgroundType = VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_COLOR.getId();
                        editInfo.backgroundColor = color;
                        renderHolder.background.setBackgroundType(VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_COLOR);
                        renderHolder.background.setColor(color);
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    public void setPatternBackground(final int mainType, final int subType) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (renderHolder != null && renderHolder.background != null) {
                        editInfo.backgroundType = VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_PATTERN.getId();
                        editInfo.patternMainType = mainType;
                        editInfo.patternSubType = subType;
                        renderHolder.background.setBackgroundType(VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_PATTERN);
                        renderHolder.background.setPattern(mainType, subType);
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    public void setFileBackground(final int sourceType, final String path) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (renderHolder != null && renderHolder.background != null) {
                        editInfo.backgroundType = VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_FILE_IMAGE.getId();
                        editInfo.backgroundImageType = sourceType;
                        editInfo.backgroundImagePath = path;
                        renderHolder.background.setBackgroundType(VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_FILE_IMAGE);
                        renderHolder.background.loadImage(sourceType, path);
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    /**
     * The vertex rotation matrix and the layout buffers both depend on the combined rotation, so
     * both are rebuilt.
     */
    public void setVideoRotation(final int rotation) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (editInfo != null) {
                        editInfo.rotation = rotation;
                        updateMatrix();
                        refreshLayout();
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    /**
     * A flip reaches only the crop buffer, where updateCropBuffer applies it after rotation.
     */
    public void setFlipHorizontal(final boolean flipHorizontal) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (editInfo != null) {
                        editInfo.flipHorizontal = flipHorizontal;
                        refreshLayout();
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    public void setFlipVertical(final boolean flipVertical) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (editInfo != null) {
                        editInfo.flipVertical = flipVertical;
                        refreshLayout();
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    /**
     * Applies a whole edit state at the current viewport size.
     */
    public void loadEditInfo(VideoEditInfo editInfo, final ItemHost itemHost) {
        applyEditInfo(editInfo, itemHost, null);
    }

    /**
     * A size array with at least two entries overrides the viewport size for the background and
     * overlay. A null editInfo is ignored. The passed object is used for this apply only and does
     * not replace this.editInfo.
     */
    public void applyEditInfo(final VideoEditInfo editInfo, final ItemHost itemHost, final int[] size) {

        if (editInfo != null) {
            synchronized (pendingTasks) {

                pendingTasks.add(() -> applyEditInfoOnGl(editInfo, size, itemHost));
            }

            requestRender();
        }
    }

    /**
     * Order is: filter, effect parameters replayed from filterAlphas, background, overlay, then
     * the onEditInfoApplied hook.
     */
    private void applyEditInfoOnGl(VideoEditInfo editInfo, int[] size, ItemHost itemHost) {

        if (released)
            return;

        applyFilter(editInfo.filterInfo);

        if (editInfo.filterAlphas != null) {
            for (Map.Entry<FilterEffectMapper.EffectType, Float> item : editInfo.filterAlphas.entrySet()) {
                applyEffectParam(item.getKey(), item.getValue());
            }
        }

        // An explicit size wins, e.g. {720, 1280} builds both at 720x1280. Without one the
        // viewport is used, which is 0x0 before the first onSurfaceChanged.
        if (size != null && size.length >= 2) {
            createBackgroundEffect(editInfo, size[0], size[1]);
            createItemOverlay(editInfo, itemHost, size[0], size[1]);
        } else {
            createBackgroundEffect(editInfo, viewportWidth, viewportHeight);
            createItemOverlay(editInfo, itemHost, viewportWidth, viewportHeight);
        }

        onEditInfoApplied();
    }

    /**
     * These checks run on the caller's thread. The call is ignored for a null filter, when
     * renderHolder.filterInfo is null, or when the filter id matches the current one.
     */
    public void setFilter(final IFilterInfo filterInfo) {

        if (filterInfo == null)
            return;

        if (renderHolder == null || renderHolder.filterInfo == null)
            return;

        // avoid unnecessary changes
        if (filterInfo.getFilterId() == renderHolder.filterInfo.getFilterId())
            return;

        synchronized (pendingTasks) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (editInfo != null)
                        editInfo.filterInfo = filterInfo;
                    applyFilter(filterInfo);
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    /**
     * Filter init needs a GL context, so this runs on the GL thread.
     */
    private void applyFilter(IFilterInfo filterInfo) {

        if (renderHolder != null) {

            renderHolder.filterInfo = filterInfo;
            // A null info destroys the previous filter and installs a pass-through group that
            // holds one plain GPUImageFilter.
            if (renderHolder.filterInfo == null) {

                GPUImageFilter filter = renderHolder.getFilter();
                if (filter != null) filter.destroy();
                GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
                filterGroup.addFilter(new GPUImageFilter());
                renderHolder.setFilter(filterGroup);

            } else {

                FilterManager filterManager = renderHolder.filterManager;
                IFilterInfo info = renderHolder.filterInfo;
                // A missing manager is built for synchronous use on the GL thread in video mode,
                // reusing filters and sampling the source texture.
                if (filterManager == null) {

                    filterManager = new FilterManager(TheApplication.getAppContext());
                    filterManager.setVideoMode(true);
                    filterManager.setAsyncMode(false);
                    filterManager.setGlThreadMode(true);
                    filterManager.setUseSrcTex(true);
                    filterManager.setReuseFilter(true);
                    filterManager.setFilterOption(false);
                    filterManager.setAdjustParams(new ImageAdjustments.AdjustParams());
                }

                // Size, normal rotation and the adjust option are refreshed on every call, so an
                // existing manager matches the current viewport.
                filterManager.setSize(viewportWidth, viewportHeight);
                filterManager.setRotation(Rotation.NORMAL.asInt(), false, false);

                filterManager.setFilterOption(info.getAdjustType() != 0);
                filterManager.setFilterInfo(info);

                // The old filter is destroyed before its replacement is created and installed.
                GPUImageFilter nativeFilter = renderHolder.getFilter();
                if (nativeFilter != null)
                    nativeFilter.destroy();

                // A cloud filter is built from the info itself; any other filter comes from the
                // manager's current filter after setFilterInfo.
                if (info instanceof CloudFilterInfo) {
                    renderHolder.setFilter(filterManager.createFilter((CloudFilterInfo) info, viewportWidth, viewportHeight,
                            filterManager.getAdjustParams(), false));
                } else {
                    renderHolder.setFilter(filterManager.createFilter(filterManager.getCurrentFilter(), viewportWidth, viewportHeight,
                            filterManager.getAdjustParams(), false));
                }
            }

            GPUImageFilter filter = renderHolder.getFilter();
            // Whichever branch ran, the installed filter is initialised and sized to the viewport,
            // so it can draw on the next frame.
            if (filter != null) {

                // The fork's filter.setUseSrcTex(true) (sample the 2D source texture, not the decoder's OES one)
                // is what gpuimage 1.4.0 filters always do; it has no call there.
                filter.init();
                GLES20.glUseProgram(filter.getProgram());
                filter.onOutputSizeChanged(viewportWidth, viewportHeight);
            }
        }
    }

    /**
     * Sends a stored effect value to the effect filter for that type. The call does nothing when
     * there is no such filter or it is of another class. Alpha values are truncated to int first,
     * e.g. 37.9 becomes 37.
     */
    private void applyEffectParam(FilterEffectMapper.EffectType type, float param) {

        if (renderHolder != null) {
            GPUImageFilter f = renderHolder.getEffectFilter(type);
            if (f != null) {

                switch (type) {

                    case ALPHA_BLEND:
                        if (f instanceof GPUImageAlphaBlendFilter) {
                            ((GPUImageAlphaBlendFilter) f).setMix(mapMixAlpha((int) param));
                        }
                        break;
                    case GLITCH_OFFSET:
                        if (f instanceof GPUImageGlitchFilter) {
                            ((GPUImageGlitchFilter) f).setOffset(mapGlitchOffset(param));
                        }
                        break;
                    case GLITCH2_OFFSET:
                        if (f instanceof GPUImageGlitch2Filter) {
                            ((GPUImageGlitch2Filter) f).setOffset(mapGlitchOffset(param));
                        }
                        break;
                    case GLITCH3_OFFSET:
                        if (f instanceof GPUImageGlitch3Filter) {
                            ((GPUImageGlitch3Filter) f).setOffset(mapGlitchOffset(param));
                        }
                        break;
                    default:
                        AppLog.debug("unknown filter effect param type = " + type);
                        break;
                }

            }
        }
    }

    /**
     * [0,100] -> [-0.2,0.2]
     */
    private float mapGlitchOffset(float param) {
        // Worked values: 0 gives -0.2, 25 gives -0.1, 50 gives 0.0.
        return 0.004f * param - 0.2f;
    }

    /**
     * [0,100] -> [1,0]
     */
    private float mapMixAlpha(int param) {
        // Float division, e.g. 25 gives 0.75 and 100 gives 0.
        return 1 - param / 100.0f;
    }

    /**
     * The previous background is released before it is replaced, so at most one is held. A new one
     * is made only when this.editInfo is set, though it is built from the passed editInfo.
     * Otherwise background stays null and each background setter does nothing.
     */
    private void createBackgroundEffect(VideoEditInfo editInfo, int width, int height) {

        if (renderHolder != null) {

            if (renderHolder.background != null) {
                renderHolder.background.release();
                renderHolder.background = null;
            }

            if (this.editInfo != null) {
                renderHolder.background = new VideoBackground(context, width, height, editInfo);
            }
        }
    }

    /**
     * Same replace pattern as the background; the overlay draws with textureProgram once the
     * surface has created it.
     */
    private void createItemOverlay(VideoEditInfo editInfo, ItemHost itemHost, int width, int height) {

        if (renderHolder != null) {
            if (renderHolder.itemOverlay != null) {
                renderHolder.itemOverlay.release();
                renderHolder.itemOverlay = null;
            }

            if (this.editInfo != null) {
                renderHolder.itemOverlay = new ItemOverlayRenderer(width, height, editInfo, itemHost);
                if(textureProgram!=null){
                    renderHolder.itemOverlay.setProgram(textureProgram);
                }
            }
        }
    }

    /**
     * The value is recorded in editInfo.filterAlphas when that map exists, and is also applied to
     * the live effect filter.
     */
    public void setEffectParam(FilterEffectMapper.EffectType type, float param) {

        synchronized (pendingTasks) {
            pendingTasks.add(() -> storeEffectParam(type, param));
        }

        requestRender();
    }

    private void storeEffectParam(FilterEffectMapper.EffectType type, float param) {

        if (released)
            return;

        if (editInfo != null && editInfo.filterAlphas != null)
            editInfo.filterAlphas.put(type, param);
        applyEffectParam(type, param);
    }

    /**
     * Item changes need an overlay created by applyEditInfo; without one they are dropped when the
     * task runs.
     */
    public void addItemTimed(final BaseItem item, final long start, final long end) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (renderHolder != null && renderHolder.itemOverlay != null) {
                        renderHolder.itemOverlay.setItemTimeRange(item, start, end);
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    public void addItem(final BaseItem item) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (renderHolder != null && renderHolder.itemOverlay != null) {
                        renderHolder.itemOverlay.refreshItem(item);
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    /**
     * Queues one task per item, each with its own requestRender call; itemList must not be null.
     */
    public void addItems(List<BaseItem> itemList) {

        for (BaseItem item : itemList) {
            addItem(item);
        }
    }

    public void removeItem(final BaseItem item) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (renderHolder != null && renderHolder.itemOverlay != null) {
                        renderHolder.itemOverlay.removeItem(item);
                    }
                }
            };

            pendingTasks.add(runnable);
        }

        requestRender();
    }

    /**
     * Unlike the other setters this one does not call requestRender, so the seek applies when the
     * next frame is drawn for another reason.
     */
    public void seekOverlayTo(final long time) {

        synchronized (pendingTasks) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (released)
                        return;

                    if (renderHolder != null && renderHolder.itemOverlay != null) {
                        renderHolder.itemOverlay.seekTo(time);
                    }
                }
            };

            pendingTasks.add(runnable);
        }
    }

    /**
     * Runs tasks in queue order while holding the lock, so threads adding tasks wait for the whole
     * drain; the queue is cleared only afterwards.
     */
    private void runPendingTasks() {
        synchronized (pendingTasks) {
            for (Runnable runnable : pendingTasks) {
                runnable.run();
            }
            pendingTasks.clear();
        }
    }

    /**
     * requestRender is called after each queued change except seekOverlayTo, so that onDrawFrame
     * drains the queue. onInit follows GL object creation, and onSizeChanged follows a size change
     * and layout refresh. onFrame gets each latched frame with its timestamp. onRelease runs from
     * release, onEditInfoApplied ends each edit apply, and onReset runs from the reset task.
     */
    public abstract void requestRender();
    public abstract void onSizeChanged(GL10 gl, int width, int height);
    public abstract void onFrame(GL10 gl, long timestamp);
    public abstract void onInit(GL10 gl, EGLConfig eglConfig);
    public abstract void onRelease();
    public abstract void onEditInfoApplied();
    public abstract void onReset();
}
