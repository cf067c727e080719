package com.bravonex.imagelib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.bravonex.baselib.ResultListener;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.video.VideoEncoder;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.ImageAdjustments;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.facesticker.FaceStickerHelper;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jp.co.cyberagent.android.gpuimage.GPUBlingFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBigEyeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEffectFaceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFacePointsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFaceRectFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch2Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch3Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;
import jp.co.cyberagent.android.gpuimage.GPUImageThinFaceFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.face.FaceLayer;
import jp.co.cyberagent.android.gpuimage.face.FaceLiquify;
import jp.co.cyberagent.android.gpuimage.gles.EglCore;
import jp.co.cyberagent.android.gpuimage.gles.FullFrameRect;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram;
import jp.co.cyberagent.android.gpuimage.gles.WindowSurface;
import jp.co.cyberagent.android.gpuimage.modify.PgGPUImageBrightnessCurveFilter;
import jp.co.cyberagent.android.gpuimage.template_wow.GPUImageWowPosterFilterGroup;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public final class CameraGLView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Handler on the render thread's looper, read from the thread after checkPreviewReady returns.
     * It is set to null on detach, so every setter null-checks it and silently drops requests made
     * after that.
     */
    private RenderHandler renderHandler;

    /**
     * Set to null on detach, after which the getters that check it fall back to defaults such as
     * null or false.
     */
    private RenderThread renderThread;

    /**
     * Shared CameraController instance, which outlives this view; nulled on detach like the render
     * fields.
     */
    private CameraController cameraManager;

    /**
     * Read on the render thread in openCameraOutput, where a non-zero id is passed as the second
     * argument to setDrawEnabled.
     */
    public int stickerId;

    /**
     * A negative focusCenterX means no center point, and adjustLayoutSize then resizes the view
     * without touching its margins; otherwise the margins center the new size on this point.
     */
    private int focusCenterX = -1, focusCenterY;

    /**
     * Video size in display orientation, written by setVideoSize. applyFilter builds filters at
     * this size and drawFrame uses it as the viewport for the encoder surface.
     */
    private int videoWidth, videoHeight;

    /**
     * Output size for saved video, swapped the same way as videoWidth and videoHeight by
     * setVideoSize.
     */
    private int videoSaveWidth, videoSavedHeight;

    private Matrix matrix;

    /**
     * Main-thread handler used by focusAt to schedule and cancel focusResetTask, so it must be set
     * before focusAt is called.
     */
    private Handler previewHandler;

    /**
     * Registered with the long-lived controller. It holds only weak references, so the controller
     * does not keep this view, its thread or its callbacks reachable.
     */
    private WeakCameraCallback weakCameraCallback;

    /**
     * Read on the render thread by setFaceStickerId, which then clears the face bean instead of
     * selecting one, and by applyFilter, which passes it to the filter manager.
     */
    private boolean animalVisionMode = false;

    /**
     * Handed to the filter manager each time applyFilter rebuilds the filter, so a change takes
     * effect on the next rebuild.
     */
    private PosterWowConfig posterWowConfig = null;

    /**
     * surfaceReady follows surfaceCreated and surfaceDestroyed. When pendingShow is set,
     * surfaceCreated posts show(), and hide() clears it.
     */
    private boolean surfaceReady, pendingShow, hidden;

    public Context context;

    /**
     * The render thread copies this at construction, when it is still null, and later fetches it
     * lazily from the view in drawFrame and after a failed surface creation.
     */
    public CameraStateCallback readyCallback;

    private FaceDetectListener faceDetectListener;

    /**
     * When true, the next surfaceChanged is swallowed instead of being forwarded, and the flag
     * resets so only one change is skipped.
     */
    boolean skipNextSurfaceChange = false;

    private InteractionCallback interactionCallback = null;

    /**
     * In edit mode it returns before any field is set, leaving the render thread, handler and
     * camera fields null. Otherwise the order matters. The thread must be started and
     * checkPreviewReady must block until run() has created the RenderHandler, or getRenderHandler
     * would return null. defStyle is accepted but not used.
     */
    public CameraGLView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        // Registers for surface lifecycle events, which are forwarded to the render thread as
        // messages 2, 3 and 4.
        getHolder().addCallback(this);
        renderThread = new RenderThread(this);
        renderThread.start();
        // Waits on the thread's lock until run() has prepared the looper, created the handler and
        // the EGL core, and set threadReady.
        renderThread.checkPreviewReady();
        renderHandler = renderThread.getRenderHandler();
        matrix = new Matrix();
        cameraManager = CameraController.getInstance();
        cameraManager.setPreviewActive(true);
        // focusResetTask is a field initializer, and Java runs those before the remaining
        // constructor body, so the runnable already exists when it is handed to the callback here.
        weakCameraCallback = new WeakCameraCallback(this, renderThread, cameraManager, focusResetTask);
        cameraManager.setCallback(weakCameraCallback);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        // Assigning context again here also covers edit mode, where the three-argument constructor
        // returns before setting it.
        this.context = context;
    }

    /**
     * Stored on the view and written straight into the render thread field from the caller's
     * thread, without going through a message.
     */
    public void setFaceDetectListener(FaceDetectListener handler) {
        this.faceDetectListener = handler;
        RenderThread thread = this.renderThread;
        if (thread != null) {
            thread.setFaceDetectListener(handler);
        }
    }

    //设置主线程handler(主线程的消息回调)
    public void setCameraPreviewHandler(Handler handler) {
        // The handler serves three roles. It schedules the focus reset from focusAt. The weak
        // callback uses it to cancel that reset when the camera is released. Message 13 installs
        // it on the render thread, which sends surface errors to it.
        this.previewHandler = handler;
        this.weakCameraCallback.setHandlerRef(handler);
        RenderHandler rh = this.renderHandler;
        if (rh != null) {
            rh.sendPreviewHandler(handler);
        }
    }

    public InteractionCallback getInteractionCallback() {
        return interactionCallback;
    }

    public void setInteractionCallback(InteractionCallback interactionCallback) {
        this.interactionCallback = interactionCallback;
    }

    /**
     * Only changes visibility. The SurfaceView then creates its surface, and the surface callbacks
     * drive the render thread.
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Stops the preview asynchronously and posts message 24, which resets syncIndex on the render
     * thread. It also calls onViewPause directly, which only logs. Making the view GONE lets the
     * SurfaceView destroy its surface, and the resulting surfaceDestroyed posts the full teardown.
     */
    public void hide(boolean keepActive) {
        pendingShow = false;
        hidden = true;
        setVisibility(GONE);
        if (this.cameraManager != null) {
            this.cameraManager.stopPreviewAsync();
        }
        if (renderHandler != null) {
            renderHandler.sendReleaseSurfaceFlag(keepActive);
        }
        if (this.renderThread != null) {
            this.renderThread.onViewPause();
        }
    }

    /**
     * Message 1 makes the render thread quit its looper and release the EGL core, filter and
     * vertex buffers. The fields are cleared afterwards, so later setter calls become no-ops.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderHandler.sendRelease();
        renderThread = null;
        renderHandler = null;
        cameraManager = null;
    }

    public void setStickerId(int id) {
        this.stickerId = id;
    }

    public void setReadyCallback(CameraStateCallback callback) {
        this.readyCallback = callback;
        this.weakCameraCallback.setReadyCallbackRef(callback);
    }

    public void setAnimalVisionMode(boolean mode) {
        this.animalVisionMode = mode;
    }

    public boolean isAnimalVisionMode() {
        return animalVisionMode;
    }

    public void setPosterWowConfig(PosterWowConfig config) {
        this.posterWowConfig = config;
    }

    public PosterWowConfig getPosterWowConfig() {
        return posterWowConfig;
    }

    /**
     * Returns true only when the computed size differs from the current width or height, in which
     * case new layout params are applied. The layout params must be RelativeLayout.LayoutParams,
     * or the cast fails.
     */
    public boolean adjustLayoutSize(int previewWidth, int previewHeight, boolean isSelfiePortrait, int containerHeight, int containerWidth) {
        float baseHeight;
        float baseWidth;
        if (isSelfiePortrait) {
            baseHeight = previewWidth;
            baseWidth = previewHeight;
        } else {
            baseHeight = previewHeight;
            baseWidth = previewWidth;
        }
        // Takes the smaller of the two scale factors so the layout fits inside containerWidth x
        // containerHeight while keeping the preview's aspect ratio. isSelfiePortrait swaps which
        // preview side is treated as height.
        float scale = containerWidth / baseHeight;
        float widthScale = containerHeight / baseWidth;
        // Keeps scale unless widthScale is smaller, so equal factors pick widthScale.
        if (!(scale < widthScale)) {
            scale = widthScale;
        }
        boolean changed = false;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // Worked example: preview 1280x720 with isSelfiePortrait gives baseHeight 1280 and
        // baseWidth 720. A container 1080 wide and 1920 high gives scale 1080/1280 = 0.84375
        // against 1920/720 = 2.67, so h = 1080 and w = (int) 607.5 = 607.
        int h = (int) (baseHeight * scale);
        int w = (int) (baseWidth * scale);
        // Compared against the current laid-out size, so a repeat call with the same numbers
        // returns false once the earlier layout has been applied.
        if (w != getWidth() || h != getHeight()) {
            params.height = h;
            params.width = w;
            if (focusCenterX >= 0) {
                params.topMargin = focusCenterY - h / 2;
                params.leftMargin = focusCenterX - w / 2;
            }
            setLayoutParams(params);
            changed = true;
        }
        return changed;
    }

    /**
     * Swaps width and height when there is no render thread or the display rotation is 90 or 270,
     * and the thread starts at 270. For example, 1280x720 is stored as videoWidth 720 and
     * videoHeight 1280. onPreviewStarted calls this before setFilterGroupOrientation, so the
     * rotation tested here is the one from the previous preview start.
     */
    public void setVideoSize(int width, int height, int saveWidth, int saveHeight) {
        if (renderThread == null || (renderThread.displayRotation != Rotation.NORMAL && renderThread.displayRotation
                != Rotation.ROTATION_180)) {
            videoWidth = height;
            videoHeight = width;
            videoSaveWidth = saveHeight;
            videoSavedHeight = saveWidth;
        } else {
            videoWidth = width;
            videoHeight = height;
            videoSaveWidth = saveWidth;
            videoSavedHeight = saveHeight;
        }
    }

    public boolean isFrontCamera() {
        return cameraManager != null && cameraManager.isFrontCamera();
    }

    /**
     * Returns 1 when the view is detached, and getCurrentZoom below does the same, so callers
     * never see 0 from a missing controller.
     */
    public int getMaxZoom() {
        if (this.cameraManager != null) {
            return this.cameraManager.getMaxZoom();
        }
        return 1;
    }

    public int getCurrentZoom() {
        if (this.cameraManager != null) {
            return this.cameraManager.getZoomIndex();
        }
        return 1;
    }

    /**
     * Sent with isCropFilter false. sendFilter drops a still-queued filter message first, so quick
     * successive calls apply only the last filter.
     */
    public void setFilter(IFilterInfo info, int mode) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendFilter(info, mode, false);
        }
    }

    /**
     * Same message as setAlphaProgress, carrying the int value boxed as a Float.
     */
    public void setFilterIntensity(int value) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendAlphaProgress(value);
        }
    }

    /**
     * Only count is carried to the render thread, as message 20, where setFaceLevel records it and
     * whether it is positive.
     */
    public void setSticker(boolean enabled, int count) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendSticker(enabled, count);
        }
    }

    /**
     * Message 21 sets layerEnabled, which decides whether drawFrame configures and draws the face
     * layer.
     */
    public void setDraw2dSticker(boolean enable) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendDraw2dSticker(enable);
        }
    }

    public void setAlphaProgress(int alpha) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendAlphaProgress(alpha);
        }
    }

    /**
     * The effect type travels as its ordinal in arg1 and is decoded with
     * EffectType.values()[arg1], so the enum order must match on both sides.
     */
    public void setFilterParam(FilterEffectMapper.EffectType type, float value) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendFilterParam(type, value);
        }
    }

    /**
     * The render thread stores the setting in the filter manager and then rebuilds the current
     * filter with mode 1 for on or 2 for off.
     */
    public void setDarkCorner(boolean enable) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendDarkCorner(enable);
        }
    }

    /**
     * The render thread rebuilds the filter only when the value differs from the filter manager's
     * current face shaping.
     */
    public void setFaceShaping(int value) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendFaceShaping(value);
        }
    }

    /**
     * Applies only if the live filter is a group holding a GPUImageBigEyeFilter; otherwise the
     * value is dropped and not even stored in the manager.
     */
    public void setBigEyeScale(float value) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendBigEyeScale(value);
        }
    }

    /**
     * As with the big eye scale, this applies only to a live filter group holding a
     * GPUImageThinFaceFilter.
     */
    public void setThinFaceScale(float value) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendThinFaceScale(value);
        }
    }

    /**
     * The level is stored in the filter manager's adjust params before any filter check, so a
     * later filter rebuild can pick it up.
     */
    public void setBrightness(int level) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendBrightness(level);
        }
    }

    /**
     * The list object itself is passed to the render thread, which then stores it in the manager
     * and the face filter, so the caller should not change it afterwards.
     */
    public void setFaceLiquifyEffect(List<FaceLiquify> liquifyList) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendFaceLiquify(liquifyList);
        }
    }

    /**
     * Packs the parameters into a Bundle, with the enum stored under its own simple class name as
     * key and the four floats under fixed string keys, and sends it as message 18.
     */
    public void setAnimalVisionParams(ChameleonOffsetType leftType, float leftX, float leftY, float rightX, float rightY) {
        if (renderHandler != null) {
            Bundle bundle = new Bundle();
            String key = ChameleonOffsetType.class.getSimpleName();
            bundle.putSerializable(key, leftType);
            bundle.putFloat("animal_vision_chameleon_left_x", leftX);
            bundle.putFloat("animal_vision_chameleon_left_y", leftY);
            bundle.putFloat("animal_vision_chameleon_right_x", rightX);
            bundle.putFloat("animal_vision_chameleon_right_y", rightY);
            renderHandler.sendAnimalVisionParams(bundle);
        }
    }

    /**
     * Restores the torch state first. The capture runnable is then posted to the render handler,
     * so it runs on the render thread after 1000 ms when flash is on, or at once otherwise. It
     * reads renderHandler again when it runs, so a detach in between drops the capture.
     */
    public void takePicture() {
        if (renderHandler != null) {

            CameraController controller = this.cameraManager;
            if (controller != null) {
                controller.restoreTorch();
            }
            RenderHandler handler = renderHandler;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (renderHandler != null) {
                        // Message 11 sets captureRequested and captureInProgress, then message 5
                        // forces a draw. That draw reads back the frame and clears both flags.
                        renderHandler.sendCaptureRequest();
                        renderHandler.sendFrameTime(System.nanoTime());
                    }
                }
            };
            CameraController controller2 = this.cameraManager;
            handler.postDelayed(task, (controller2 == null || !controller2.isFlashOn()) ? 0L : 1000L);
        }
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getVideoSaveWidth() {
        return this.videoSaveWidth;
    }

    public int getVideoSavedHeight() {
        return this.videoSavedHeight;
    }

    /**
     * Size last recorded by computeOutputSize during a surface size change; 0 until then.
     */
    public int getSurfaceWidth() {
        return this.renderThread.getSurfaceWidth();
    }

    public int getSurfaceHeight() {
        return this.renderThread.getSurfaceHeight();
    }

    /**
     * The SurfaceTexture exists only between a surface size change, where createOesTexture makes
     * it, and surface destruction, where it is released; outside that window this returns null.
     */
    public SurfaceTexture getSurfaceTexture() {
        RenderThread thread = this.renderThread;
        return thread != null ? thread.cameraTexture : null;
    }

    /**
     * The render thread itself is the Camera.PreviewCallback, so frames go straight to
     * onPreviewFrame.
     */
    public Camera.PreviewCallback getPreviewCallback() {
        return this.renderThread;
    }

    /**
     * Skipped in edit mode or after detach. Otherwise the holder goes to the render thread, which
     * wraps it in an EGL window surface and makes it current.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (isInEditMode() || renderHandler == null) {
            return;
        }
        surfaceReady = true;
        renderHandler.sendSurfaceCreated(holder);
        if (pendingShow) {
            post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderHandler == null) {
            return;
        }
        if (!skipNextSurfaceChange) {
            // Only width and height travel in the message, as arg1 and arg2; the Surface argument
            // is not forwarded.
            renderHandler.sendSurfaceChanged(holder.getSurface(), width, height);
        } else {
            skipNextSurfaceChange = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The render thread tears down GL objects and the camera asynchronously after this
        // message.
        surfaceReady = false;
        if (renderHandler != null) {
            renderHandler.sendSurfaceDestroyed(holder.getSurface());
        }
    }

    /**
     * Message 7 installs the encoder on the render thread. A null encoder releases the recording
     * surface there.
     */
    public void setVideoEncoder(VideoEncoder encoder) {
        RenderHandler handler = this.renderHandler;
        if (handler != null) {
            handler.sendVideoEncoder(encoder);
        }
    }

    public interface InteractionCallback {

        void onTouchDown(float x, float y);

        void onTouchMove(float x, float y);

        void onTouchUp(float x, float y);
    }


    /**
     * Restores continuous focus. focusAt schedules it 5 seconds after an autofocus result, a new
     * focus start cancels it, and onCameraReleased also cancels it.
     */
    private Runnable focusResetTask = new Runnable() {
        @Override
        public void run() {
            if (cameraManager != null) {
                cameraManager.resetContinuousFocus();
            }
        }
    };

    /**
     * Both rects come from the same tap point. previewHandler must be non-null when the focus
     * callbacks fire, because they use it to cancel and reschedule focusResetTask.
     */
    public void focusAt(float x, float y) {
        Rect focusRect, focusAreaRect = toFocusRect(x, y);
        focusRect = toFocusRect(x, y);
        cameraManager.focusAt(focusAreaRect, focusRect, new CameraController.AutoFocusListener() {
            @Override
            public void onFocusStart() {
                previewHandler.removeCallbacks(focusResetTask);
            }

            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                previewHandler.postDelayed(focusResetTask, 5000);
            }
        });
    }

    /**
     * Maps a view tap into camera area coordinates from -1000 to 1000 with the axes swapped: view
     * y sets X and negated view x sets Y. Example for a 1080x1920 view tapped at (540, 480): X =
     * 500 - 1000 = -500, giving corner -550, and Y = -(1000 - 1000) = 0, giving -50, so the rect
     * is (-550, -50, -450, 50). With the front camera X becomes 500, giving corner 450.
     */
    private Rect toFocusRect(float x, float y) {
        int focusSize = 100;
        int focusCenterX = clampFocusCoordinate(Float.valueOf(2000 * (y / getHeight()) - 1000).intValue(), focusSize);
        int focusCenterY = clampFocusCoordinate(Float.valueOf(0 - (2000 * (x / getWidth()) - 1000)).intValue(), focusSize);
        if (isFrontCamera()) {
            // When isFrontCamera is true, the X axis is negated as well, which mirrors it.
            focusCenterX = clampFocusCoordinate(Float.valueOf(0 - ((2000 * (y / getHeight())) - 1000)).intValue(), focusSize);
        }
        return new Rect(focusCenterX, focusCenterY, focusCenterX + focusSize, focusCenterY + focusSize);
    }

    private int clampFocusCoordinate(int coordinate, int size) {
        // Turns a center coordinate into the rect's top-left corner, and pins it so the rect stays
        // inside ±1000. Example: with a size of 100, 980 clamps to 900 and -30 becomes -80.
        if (Math.abs(coordinate) + (size / 2) > 1000) {
            // At the negative edge the result differs: -980 becomes 50 - 1000 = -950, so the rect
            // spans -950 to -850.
            if (coordinate > 0) {
                coordinate = 1000 - size;
            } else {
                coordinate = (size / 2) - 1000;
            }
        } else {
            coordinate -= size / 2;
        }
        return coordinate;
    }

    /**
     * True only when the render thread has an audio player and that player reports it is playing.
     */
    public boolean isMusicPlaying() {
        return (this.renderThread == null || this.renderThread.getMusicPlayer() == null || !this.renderThread.getMusicPlayer
                ().isPlaying()) ? false : true;
    }

    /**
     * facesFound is volatile because the render thread writes it in drawFrame. It is updated only
     * while face shaping is non-zero and otherwise keeps its last value.
     */
    public boolean isFaceDetected() {
        return this.renderThread != null && this.renderThread.facesFound;
    }

    /**
     * Reads the render thread's filter manager from the caller's thread. It returns null before
     * the first filter is applied, since the manager is created lazily in applyFilter.
     */
    public IFilterInfo getCurrentFilterInfo() {
        return (this.renderThread == null || this.renderThread.filterManager == null) ? null : this.renderThread
                .filterManager.getFilterInfo();
    }

    public FilterGroupInfo getCurrentFilterGroupInfo() {
        return (this.renderThread == null || this.renderThread.filterManager == null) ? null : this.renderThread
                .filterManager.getFilterGroupInfo();
    }

    /**
     * Applied directly to the current face layer, if any. onSurfaceChangedSize creates a fresh
     * FaceLayer on every size change, and this reporter is not carried over to it.
     */
    public void setErrorReporter(ResultListener callback) {
        RenderThread renderthread = this.renderThread;
        if (renderthread != null) {
            renderthread.setErrorReporter(callback);
        }
    }

    /**
     * The render thread calls onDrawFrame once per drawn frame and onPictureTaken with the
     * read-back bitmap. onError receives surface creation failures, out-of-memory errors while
     * drawing, and camera errors wrapped as IOException.
     */
    public interface CameraStateCallback {

        void onCameraReady();

        void onPictureTaken(Bitmap bitmap);

        void onError(Throwable error);

        void onDrawFrame();
    }

    /**
     * Created inside RenderThread.run, so it is bound to that thread's looper and every
     * handleMessage runs there. It holds the thread weakly, and messages that arrive after the
     * thread is collected are logged and dropped.
     */
    private static class RenderHandler extends Handler {
        private WeakReference<RenderThread> threadRef;

        public RenderHandler(RenderThread rt) {
            this.threadRef = new WeakReference<>(rt);
        }

        public void sendReleaseSurfaceFlag(boolean releaseFlag) {
            // The boolean is autoboxed into obj, and case 24 unboxes it with a Boolean cast.
            sendMessage(obtainMessage(24, releaseFlag));
        }

        public void sendRelease() {
            sendEmptyMessage(1);
        }

        public void sendSurfaceCreated(SurfaceHolder holder) {
            sendMessage(obtainMessage(2, holder));
        }

        public void sendSurfaceChanged(Surface surface, int w, int h) {
            sendMessage(obtainMessage(3, w, h));
        }

        public void sendSurfaceDestroyed(Surface surface) {
            sendMessage(obtainMessage(4));
        }

        /**
         * Splits the 64-bit nanoTime across the two int args. Example: 0x100000005 gives arg1 5
         * and arg2 1, and case 5 rebuilds (5 & 0xFFFFFFFF) | (1 << 32) = 4294967301. The mask
         * there restores low halves that became negative ints.
         */
        public void sendFrameTime(long timestamp) {
            sendMessage(obtainMessage(5, (int) (timestamp & (long) -1), (int) (timestamp >> 32)));
        }

        public void sendFilter(IFilterInfo filterInfo, int mode, boolean isCropFilter) {
            // Removing a pending message 6 collapses rapid filter switches to the latest one.
            // onSurfaceChangedSize also checks for a pending 6 to decide whether to defer filter
            // viewport setup.
            if (hasMessages(6)) {
                removeMessages(6);
            }
            // arg2 encodes isCropFilter as 1 for true and 2 for false, and case 6 decodes it as 1
            // == arg2.
            sendMessage(obtainMessage(6, mode, isCropFilter ? 1 : 2, filterInfo));
        }

        public void sendAlphaProgress(int alpha) {
            sendMessage(obtainMessage(9, Float.valueOf(alpha)));
        }

        public void sendFilterParam(FilterEffectMapper.EffectType type, float value) {
            sendMessage(obtainMessage(25, type.ordinal(), 0, Float.valueOf(value)));
        }

        public void sendDarkCorner(boolean enable) {
            sendMessage(obtainMessage(10, enable));
        }

        public void sendFaceShaping(int level) {
            // level and the floats below are autoboxed, and each case in handleMessage unboxes
            // with a matching cast, so changing a parameter type here requires changing that cast
            // too.
            sendMessage(obtainMessage(15, level));
        }

        private void sendBigEyeScale(float scale) {
            sendMessage(obtainMessage(16, scale));
        }

        private void sendThinFaceScale(float scale) {
            sendMessage(obtainMessage(17, scale));
        }

        private void sendFaceLiquify(List<FaceLiquify> liquifies) {
            sendMessage(obtainMessage(19, liquifies));
        }

        private void sendAnimalVisionParams(Bundle bundle) {
            sendMessage(obtainMessage(18, bundle));
        }

        private void sendBrightness(int level) {
            sendMessage(obtainMessage(22, level));
        }

        public void sendCaptureRequest() {
            sendMessage(obtainMessage(11));
        }

        public void sendVideoEncoder(VideoEncoder encoder) {
            sendMessage(obtainMessage(7, encoder));
        }

        public void sendStickerId(int stickerId) {
            sendMessage(obtainMessage(12, stickerId));
        }

        public void sendSticker(boolean enabled, int count) {
            // The int count is boxed as obj, and case 20 reads it back as an Integer.
            sendMessage(obtainMessage(20, count));
        }

        public void sendDraw2dSticker(boolean enable) {
            sendMessage(obtainMessage(21, enable));
        }

        public void sendPreviewHandler(Handler prvHandler) {
            sendMessage(obtainMessage(13, prvHandler));
        }

        public void sendOrientationChanged() {
            // Posted by the orientation listener only when the device quadrant changes.
            sendMessage(obtainMessage(14));
        }

        /**
         * Each case maps one message code to a RenderThread method; unknown codes are ignored.
         */
        @Override
        public void handleMessage(Message message) {
            RenderThread thread = this.threadRef.get();
            if (thread == null) {
                Log.w("RenderHandler", "WeakReference of RenderThread lost.");
                return;
            }
            if (message == null) {
                Log.w("RenderHandler", "Message is null.");
                return;
            }
            int what = message.what;
            int arg1 = message.arg1;
            int arg2 = message.arg2;
            Object obj = message.obj;
            switch (what) {
                case 1:
                    thread.releaseEglResources();
                    return;
                case 2:
                    thread.onSurfaceCreated((SurfaceHolder) obj);
                    return;
                case 3:
                    // Failures during the size change, including the RuntimeException for an
                    // incomplete framebuffer, are logged and turned into an error message to the
                    // main-thread handler rather than killing the looper.
                    try {
                        thread.onSurfaceChangedSize(arg1, arg2);
                        return;
                    } catch (Exception e) {
                        AppLog.error("camera surface changed failed", e);
                        thread.notifySurfaceError();
                        return;
                    }
                case 4:
                    thread.onSurfaceDestroyed();
                    return;
                case 5:
                    thread.drawFrame(((long) arg1 & 4294967295L) | ((((long) arg2) << 32) & -4294967296L));
                    return;
                case 6:
                    thread.applyFilter((IFilterInfo) obj, arg1, 1 == arg2);
                    return;
                case 7:
                    thread.setVideoEncoder((VideoEncoder) obj);
                    return;
                case 8:
                    thread.computeFaceOffset(arg1, arg2);
                    return;
                case 9:
                    thread.applyFilterParam(FilterEffectMapper.EffectType.values()[arg1], ((Float) obj).floatValue());
                    return;
                case 10:
                    thread.setDarkCorner(((Boolean) obj).booleanValue());
                    return;
                case 11:
                    thread.markCaptureRequested();
                    return;
                case 12:
                    thread.setFaceStickerId(((Integer) obj).intValue());
                    return;
                case 13:
                    thread.setPreviewHandler((Handler) obj);
                    return;
                case 14:
                    thread.onOrientationChanged();
                    return;
                case 15:
                    thread.setFaceShaping(((Integer) obj).intValue());
                    return;
                case 16:
                    thread.setBigEyeLevel(((Float) obj).floatValue());
                    return;
                case 17:
                    thread.setThinFaceScale(((Float) obj).floatValue());
                    return;
                case 18:
                    thread.applyAnimalVisionBundle((Bundle) obj);
                    return;
                // Unchecked cast: the obj must be the List<FaceLiquify> sent by sendFaceLiquify.
                case 19:
                    thread.applyFaceLiquify((List<FaceLiquify>) obj);
                    return;
                case 20:
                    thread.setFaceLevel(((Integer) obj).intValue());
                    return;
                case 21:
                    thread.setLayerEnabled(((Boolean) obj).booleanValue());
                    return;
                case 22:
                    thread.setBrightness(((Integer) obj).intValue());
                    return;
                case 23:
                    thread.setPaused(((Boolean) obj).booleanValue());
                    return;
                case 24:
                    thread.releaseSurfaceFlag(((Boolean) obj).booleanValue());
                    return;
                case 25:
                    thread.applyFilterParam(FilterEffectMapper.EffectType.values()[arg1], ((Float) obj).floatValue());
                    return;
                default:
                    return;
            }
        }
    }


    /**
     * Owns the EGL core, window surfaces, textures, framebuffers, filter and face layer. It also
     * acts as the camera preview callback. onPreviewFrame runs on the camera's callback thread, so
     * it only copies data, queues GL work in pendingQueue and posts a frame time. The GL calls
     * themselves run later in drawFrame on this thread.
     */
    private static class RenderThread extends Thread implements Camera.PreviewCallback {
        /**
         * Full-screen quad for a triangle strip: bottom-left, bottom-right, top-left, top-right in
         * clip space.
         */
        static final float[] VERTEX_COORDS = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
        private boolean started;
        private RenderHandler renderHandler;
        /**
         * Guards threadReady for the start-up handshake between run and checkPreviewReady.
         */
        private final Object lock;
        private boolean threadReady;
        private final WeakReference<CameraGLView> viewRef;
        private Context context;
        /**
         * Both window surfaces share eglCore2. recordSurface is created lazily from the encoder's
         * input surface in drawFrame.
         */
        private WindowSurface cameraSurface;
        private WindowSurface recordSurface;
        private FullFrameRect fullFrameRect;
        private boolean drawEnabled;
        private CameraStateCallback readyCallback;
        private Handler previewHandler;
        /**
         * -1 means no sticker has been set yet, which is distinct from 0, meaning no sticker, so
         * the first setFaceStickerId call is never skipped.
         */
        private int faceStickerId;
        private int lastFilterType;
        private int lastCameraType;
        private IFilterInfo currentFilterInfo;
        private int faceTextureId;
        private int texture1;
        private int texture2;
        private int filterMode;
        private GPUImageFilter currentFilter;
        private boolean frontFacing;
        byte[] previewBuffer;
        private MediaAudioPlayer audioPlayer;
        private boolean waterMarkEnabled;
        /**
         * Identity matrix used for every FullFrameRect draw and passed to the encoder with each
         * recorded frame.
         */
        private final float[] transformMatrix;
        private FaceLayer faceLayer;
        OrientationEventListener orientationListener;
        /**
         * Starts at ROTATION_270 and is replaced by setFilterGroupOrientation when a preview
         * starts.
         */
        private Rotation displayRotation;
        /**
         * Size of the last uploaded preview frame. Setting it to 0 forces the next upload to
         * recompute texture coordinates and the render matrix.
         */
        private int frameWidth, frameHeight;
        private FilterManager filterManager;
        private int filterKind;
        private boolean hasFilter;
        private Matrix renderMatrix;
        boolean levelSet;
        boolean levelPositive;
        private IntBuffer argbBuffer;
        private int defaultWidth;
        private int defaultHeight;
        protected int oesTextureId;
        private SurfaceTexture cameraTexture;
        FullFrameRect oesFrameRect;
        boolean layerEnabled;
        private int renderbuffer;
        private boolean captureRequested;
        private boolean captureInProgress;
        private VideoEncoder videoEncoder;
        private int surfaceWidth;
        private int surfaceHeight;
        private GPUImage.ScaleType scaleType;
        private int outputWidth;
        private int outputHeight;
        private FaceDetectListener faceDetectListener;
        private int framebuffer1;
        private int framebuffer2;
        private int spareIndexA;
        private int spareIndexB;
        private boolean filterReversed;
        private boolean fillScreen;
        private boolean flipVertical;
        private boolean flipHorizontal;
        /**
         * GL tasks queued from the camera thread and drained in drawFrame. onPreviewFrame skips a
         * new frame while an earlier upload is still waiting in it.
         */
        private final Queue<Runnable> pendingQueue;
        private int[] sizeBufA;
        private int[] sizeBufB;
        int[] sizeBuf;
        private EglCore eglCore2;
        private boolean paused;
        private FloatBuffer vertexBuffer;
        private FloatBuffer textureBuffer;
        int level;
        private boolean needsFrameRect;
        private boolean viewportInit;
        private boolean unusedFlag;
        private int offsetX;
        private int offsetY;
        private int alphaLevel;
        private boolean surfaceOk;
        private boolean faceChanged;
        int orientationState;
        int texSlot;
        int syncIndex;
        private float faceDistanceLimit;
        private boolean spareFlagA;
        private boolean spareFlagB;
        private boolean rotationDirty;
        GPUImageFilter spareFilter;
        int recordWidth, recordHeight;

        /**
         * Volatile because the UI thread reads it through isFaceDetected while drawFrame writes
         * it.
         */
        volatile boolean facesFound;

        /**
         * Runs on the thread that constructs the view, while the view itself is still being built,
         * so readyCallback and previewHandler copied here are still null. They arrive later
         * through message 13 and lazy lookups. The plain GPUImageFilter gives the first surface a
         * pass-through filter before any setFilter call.
         */
        public RenderThread(CameraGLView view) {
            this.started = false;
            this.lock = new Object();
            this.faceStickerId = -1;
            this.lastFilterType = -1;
            this.lastCameraType = -1;
            this.faceTextureId = -1;
            this.transformMatrix = new float[16];
            this.filterKind = 0;
            this.hasFilter = false;
            this.viewportInit = false;
            this.needsFrameRect = false;
            this.drawEnabled = false;
            this.fillScreen = false;
            this.displayRotation = Rotation.ROTATION_270;
            this.scaleType = GPUImage.ScaleType.CENTER_INSIDE;
            this.offsetX = -1;
            this.offsetY = -1;
            this.alphaLevel = 50;
            this.renderMatrix = new Matrix();
            this.defaultWidth = 640;
            this.defaultHeight = 480;
            this.captureRequested = false;
            this.captureInProgress = false;
            this.surfaceOk = true;
            this.faceChanged = false;
            this.orientationState = -1;
            this.orientationListener = null;
            this.previewBuffer = null;
            this.sizeBufA = new int[]{0, 0};
            this.sizeBufB = new int[]{0, 0};
            this.sizeBuf = this.sizeBufB;
            this.texSlot = 0;
            this.oesTextureId = -1;
            this.levelSet = false;
            this.levelPositive = false;
            this.layerEnabled = true;
            this.level = 0;
            this.unusedFlag = false;
            this.faceDistanceLimit = -1.0f;
            this.paused = false;
            this.spareIndexA = 0;
            this.spareIndexB = 0;
            this.spareFlagA = false;
            this.spareFlagB = false;
            this.rotationDirty = false;
            this.waterMarkEnabled = true;
            this.spareFilter = null;
            this.viewRef = new WeakReference<CameraGLView>(view);
            CameraGLView cameraView = this.viewRef.get();
            this.context = cameraView.context;
            this.readyCallback = cameraView.readyCallback;
            this.previewHandler = cameraView.previewHandler;
            this.faceDetectListener = cameraView.faceDetectListener;
            android.opengl.Matrix.setIdentityM(this.transformMatrix, 0);
            // Vertex data goes into direct buffers in native byte order, 4 bytes per float, since
            // GL reads it from native memory.
            this.vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            this.vertexBuffer.put(VERTEX_COORDS).position(0);
            this.textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            this.textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
            this.pendingQueue = new LinkedList<Runnable>();
            this.currentFilter = new GPUImageFilter();
        }

        public int getSurfaceWidth() {
            return this.surfaceWidth;
        }

        public int getSurfaceHeight() {
            return this.surfaceHeight;
        }

        public MediaAudioPlayer getMusicPlayer() {
            return this.audioPlayer;
        }

        /**
         * The looper is prepared before the handler is created so that the handler binds to this
         * thread, and the EGL core is made here so its context belongs to this thread. notify
         * wakes checkPreviewReady, and once the looper quits threadReady goes false again.
         */
        @Override
        public void run() {
            Looper.prepare();
            this.renderHandler = new RenderHandler(this);
            this.eglCore2 = new EglCore(null, 1);
            synchronized (this.lock) {
                this.threadReady = true;
                this.lock.notify();
            }
            Looper.loop();
            synchronized (this.lock) {
                this.threadReady = false;
            }
        }

        public void checkPreviewReady() {
            synchronized (this.lock) {
                // Loops so that a wakeup before threadReady is set does not return early.
                // Interrupts are ignored and the wait continues.
                while (!this.threadReady) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        /**
         * Quitting the looper discards pending messages, so no drawFrame runs after this call. The
         * EGL context is detached before release, and the filter and vertex buffers are dropped
         * with it.
         */
        private void releaseEglResources() {
            try {
                Looper.myLooper().quit();
            } catch (Exception ignored) {
            }
            if (this.eglCore2 != null) {
                this.eglCore2.makeNothingCurrent();
                this.eglCore2.release();
                this.eglCore2 = null;
            }
            if (this.currentFilter != null) {
                this.currentFilter.destroy();
                this.currentFilter = null;
            }
            if (this.vertexBuffer != null) {
                this.vertexBuffer.clear();
                this.vertexBuffer = null;
            }
            if (this.textureBuffer != null) {
                this.textureBuffer.clear();
                this.textureBuffer = null;
            }
        }

        public RenderHandler getRenderHandler() {
            return this.renderHandler;
        }

        /**
         * The setting is stored first, and then the current filter is rebuilt with mode 1 or 2 so
         * the new value is applied immediately.
         */
        private void setDarkCorner(boolean enabled) {
            if (this.filterManager != null) {
                this.filterManager.setDarkCorner(enabled);
                applyFilter(this.filterManager.getFilterInfo(), enabled ? 1 : 2, false);
            }
        }

        private void setFaceShaping(int kind) {
            if ((this.filterManager != null) && (this.filterManager.getFaceShaping() != kind)) {
                this.filterManager.setFaceShaping(kind);
                applyFilter(this.filterManager.getFilterInfo(), this.filterMode, false);
            }
        }

        /**
         * Stores the value in the manager so the next rebuilt filter keeps it, and then pushes it
         * into the live filter group without a rebuild.
         */
        private void applyFilterParam(FilterEffectMapper.EffectType effectType, float value) {
            if (this.filterManager != null) {
                this.filterManager.setEffectValue(effectType, Float.valueOf(value));
                applyGlitchOffset(effectType, value);
            }
        }

        /**
         * Searches only the top level of the filter group and updates the first matching filter.
         * Glitch values map as progress * 0.004 - 0.2, so 0 gives -0.2, 50 gives 0 and 100 gives
         * 0.2. Any other effect type sets the first alpha blend filter's mix to 1 - progress /
         * 100, so 30 gives 0.7.
         */
        private void applyGlitchOffset(FilterEffectMapper.EffectType effectType, float value) {
            if (this.currentFilter == null) {
                return;
            }
            if (!(this.currentFilter instanceof GPUImageFilterGroup)) {
                return;
            }
            List<GPUImageFilter> filters = ((GPUImageFilterGroup) this.currentFilter).getFilters();
            Iterator<GPUImageFilter> iterator;
            GPUImageFilter filter;
            switch (effectType) {
                case GLITCH_OFFSET:
                    iterator = filters.iterator();
                    while (iterator.hasNext()) {
                        filter = iterator.next();
                        if (filter instanceof GPUImageGlitchFilter) {
                            ((GPUImageGlitchFilter) filter).setOffset(toGlitchOffset(value));
                            return;
                        }
                    }
                    break;
                case GLITCH2_OFFSET:
                    iterator = filters.iterator();
                    while (iterator.hasNext()) {
                        filter = iterator.next();
                        if (filter instanceof GPUImageGlitch2Filter) {
                            ((GPUImageGlitch2Filter) filter).setOffset(toGlitchOffset(value));
                            return;
                        }
                    }
                    break;
                case GLITCH3_OFFSET:
                    iterator = filters.iterator();
                    while (iterator.hasNext()) {
                        filter = iterator.next();
                        if (filter instanceof GPUImageGlitch3Filter) {
                            ((GPUImageGlitch3Filter) filter).setOffset(toGlitchOffset(value));
                            return;
                        }
                    }
                    break;
                default:
                    iterator = filters.iterator();
                    while (iterator.hasNext()) {
                        filter = iterator.next();
                        if (filter instanceof GPUImageAlphaBlendFilter) {
                            ((GPUImageAlphaBlendFilter) filter).setMix(toAlphaBlendMix((int) value));
                            return;
                        }
                    }
                    break;
            }
        }

        /**
         * The manager stores the scale only when the live group holds a big eye filter. Only the
         * first such filter is updated.
         */
        public void setBigEyeLevel(float scale) {
            if (this.currentFilter == null) {
                return;
            }
            if (!(this.currentFilter instanceof GPUImageFilterGroup)) {
                return;
            }
            Iterator<GPUImageFilter> iterator = ((GPUImageFilterGroup) this.currentFilter).getFilters().iterator();
            while (iterator.hasNext()) {
                GPUImageFilter filter = iterator.next();
                if (!(filter instanceof GPUImageBigEyeFilter)) {
                    continue;
                }
                if (this.filterManager != null) {
                    this.filterManager.setBigEyeScale(scale);
                }
                ((GPUImageBigEyeFilter) filter).setScale(scale);
                break;
            }
        }

        /**
         * Quadrants 0 and 2 count as portrait, while 1, 3 and the unknown state -1 count as
         * landscape. Every thin-face filter in the group is updated, and the manager is set once
         * for each match.
         */
        public void setThinFaceScale(float scale) {
            if (this.currentFilter == null) {
                return;
            }
            if (!(this.currentFilter instanceof GPUImageFilterGroup)) {
                return;
            }
            List<GPUImageFilter> filters = ((GPUImageFilterGroup) this.currentFilter).getFilters();
            GPUImageFilter filter;
            Iterator<GPUImageFilter> iterator = filters.iterator();

            while (iterator.hasNext()) {
                filter = iterator.next();
                if (!(filter instanceof GPUImageThinFaceFilter)) {
                    continue;
                }
                boolean portrait = (this.orientationState == 0) || (this.orientationState == 2);
                if (this.filterManager != null) {
                    this.filterManager.setThinFaceScale(portrait, scale);
                }
                ((GPUImageThinFaceFilter) filter).setScale(portrait, scale);
            }
        }

        /**
         * Every face-effect filter in the group receives the list, and the manager keeps it so
         * applyFaceEffects can hand it out again each frame.
         */
        public void applyFaceLiquify(List<FaceLiquify> liquifyList) {
            if (this.currentFilter == null) {
                return;
            }
            if (!(this.currentFilter instanceof GPUImageFilterGroup)) {
                return;
            }
            Iterator<GPUImageFilter> iterator = ((GPUImageFilterGroup) this.currentFilter).getFilters().iterator();
            while (iterator.hasNext()) {
                GPUImageFilter filter = iterator.next();
                if (!(filter instanceof GPUImageEffectFaceFilter)) {
                    continue;
                }
                if (this.filterManager != null) {
                    this.filterManager.setFaceLiquifyList(liquifyList);
                }
                ((GPUImageEffectFaceFilter) filter).setFaceLiquifyList(liquifyList);
            }
        }

        public void setBrightness(int progress) {
            float brightness;
            if (this.currentFilter == null) {
                return;
            }
            if (!(this.currentFilter instanceof GPUImageFilterGroup)) {
                return;
            }
            // Requires a filter manager. The progress is stored before the loop so a later rebuild
            // uses it, and the mapped brightness is pushed into each brightness curve filter in
            // the group.
            this.filterManager.getAdjustParams().setBrightness(progress);
            Iterator<GPUImageFilter> iterator = ((GPUImageFilterGroup) this.currentFilter).getFilters().iterator();
            while (iterator.hasNext()) {
                GPUImageFilter filter = iterator.next();
                brightness = this.filterManager.getBrightness(progress);

                if (filter instanceof PgGPUImageBrightnessCurveFilter) {
                    ((PgGPUImageBrightnessCurveFilter) filter).setBrightness(brightness);
                }
            }
        }

        /**
         * Updates every top-level face-points filter in the group with the same array.
         */
        public void applyFaceFilterPoints(float[] points) {
            if (this.currentFilter == null) {
                return;
            }
            if (!(this.currentFilter instanceof GPUImageFilterGroup)) {
                return;
            }
            Iterator<GPUImageFilter> iterator = ((GPUImageFilterGroup) this.currentFilter).getFilters().iterator();
            while (iterator.hasNext()) {
                GPUImageFilter filter = iterator.next();
                if (!(filter instanceof GPUImageFacePointsFilter)) {
                    continue;
                }
                ((GPUImageFacePointsFilter) filter).setFacePoints(points);
            }
        }

        /**
         * Updates every top-level face-rect filter in the group with the same array.
         */
        public void setFaceRectPoints(float[] points) {
            if (this.currentFilter == null) {
                return;
            }
            if (!(this.currentFilter instanceof GPUImageFilterGroup)) {
                return;
            }
            Iterator<GPUImageFilter> iterator = ((GPUImageFilterGroup) this.currentFilter).getFilters().iterator();
            while (iterator.hasNext()) {
                GPUImageFilter filter = iterator.next();
                if (!(filter instanceof GPUImageFaceRectFilter)) {
                    continue;
                }
                ((GPUImageFaceRectFilter) filter).setFacePoints(points);
            }
        }

        /**
         * drawFrame calls this once per face slot. A slot with a face sets the filter's face count
         * to faceIndex + 1, so later occupied slots raise the count. An empty slot zeroes its own
         * data but does not lower the count, except at slot 3 when anyFace is false, where the
         * count resets to 0. The thin contour arrays need at least 8 entries and horizontalRadius
         * at least 4.
         */
        public void applyFaceEffects(int faceIndex, PointF leftEyeCenter, PointF rightEyeCenter, float eyeRadius,
                float[] thinContour1, float[] thinContour2, float thinRadius, float[] effectContour1,
                float[] effectContour2, float[] jawPoints, boolean hasFace, float[] horizontalRadius,
                float verticalRadius, RectF headRect, float degree, boolean anyFace) {
            if (this.currentFilter == null) {
                return;
            }
            if (!(this.currentFilter instanceof GPUImageFilterGroup)) {
                return;
            }
            List<GPUImageFilter> filters = ((GPUImageFilterGroup) this.currentFilter).getFilters();
            Iterator<GPUImageFilter> iterator = filters.iterator();
            while (iterator.hasNext()) {
                GPUImageFilter filter = iterator.next();
                if (filter instanceof GPUImageBigEyeFilter) {
                    GPUImageBigEyeFilter bigEyeFilter = (GPUImageBigEyeFilter) filter;
                    if (hasFace && (leftEyeCenter != null) && (rightEyeCenter != null)) {
                        bigEyeFilter.setFaceCount(1 + faceIndex);
                        bigEyeFilter.setLeftCenter(faceIndex, leftEyeCenter);
                        bigEyeFilter.setRightCenter(faceIndex, rightEyeCenter);
                        bigEyeFilter.setRadius(faceIndex, eyeRadius);
                        bigEyeFilter.updateEyePoints();
                    } else {
                        // anyFace is the running result from drawFrame's loop, true if this slot
                        // or an earlier one had a face.
                        if (faceIndex == 3 && !anyFace) {
                            bigEyeFilter.setFaceCount(0);
                        }
                        bigEyeFilter.setLeftCenter(faceIndex, new PointF(0.0F, 0.0F));
                        bigEyeFilter.setRightCenter(faceIndex, new PointF(0.0F, 0.0F));
                        bigEyeFilter.updateEyePoints();
                    }
                } else if (filter instanceof GPUImageThinFaceFilter) {
                    GPUImageThinFaceFilter thinFaceFilter = (GPUImageThinFaceFilter) filter;
                    float[] rightPoints = new float[8];
                    float[] leftPoints = new float[8];
                    for (int i = 0; i < 8; i++) {
                        rightPoints[i] = thinContour1[i];
                        leftPoints[i] = thinContour2[i];
                    }
                    if (hasFace) {
                        thinFaceFilter.setFaceCount(1 + faceIndex);
                        thinFaceFilter.setRightContourPoints(faceIndex, rightPoints);
                        thinFaceFilter.setLeftContourPoints(faceIndex, leftPoints);
                        thinFaceFilter.setRadius(faceIndex, thinRadius);
                        thinFaceFilter.setHeadPoints(faceIndex, headRect);
                    } else if ((faceIndex == 3) && (!anyFace)) {
                        thinFaceFilter.setFaceCount(0);
                    }
                } else if (filter instanceof GPUImageEffectFaceFilter) {
                    GPUImageEffectFaceFilter effectFaceFilter = (GPUImageEffectFaceFilter) filter;
                    // Copies are handed over so the filter keeps its own arrays, independent of
                    // the slices built per frame.
                    float[] leftPoints = Arrays.copyOf(effectContour1, effectContour1.length);
                    float[] rightPoints = Arrays.copyOf(effectContour2, effectContour2.length);
                    float[] jaw = Arrays.copyOf(jawPoints, jawPoints.length);
                    effectFaceFilter.setRightContourPoints(faceIndex, rightPoints);
                    effectFaceFilter.setLeftContourPoints(faceIndex, leftPoints);
                    effectFaceFilter.setJawPoints(faceIndex, jaw);
                    // The base radii are set only when there is a filter manager to supply the
                    // liquify list. Otherwise the slot's radii are set to zero.
                    if (hasFace && this.filterManager != null) {
                        effectFaceFilter.setFaceCount(1 + faceIndex);
                        for (int i = 0; i < 4; i++) {
                            effectFaceFilter.setBaseRadiusForFaceHorizontal(faceIndex, i, horizontalRadius[i]);
                        }
                        effectFaceFilter.setBaseRadiusForFaceVertical(faceIndex, verticalRadius);
                        effectFaceFilter.setFaceLiquifyList(this.filterManager.getFaceLiquifyList());
                    } else {
                        for (int i = 0; i < 4; i++) {
                            effectFaceFilter.setRadiusForFaceHorizontal(faceIndex, i, 0.0F);
                        }
                        effectFaceFilter.setRadiusForFaceVertical(faceIndex, 0.0F);
                    }
                    effectFaceFilter.setFaceDegree(faceIndex, degree);
                }
            }
        }

        private void setPreviewHandler(Handler handler) {
            this.previewHandler = handler;
        }

        /**
         * Ignored while paused. It returns early unless the sticker, the global filter type or the
         * camera type has changed since the last call. Otherwise it records all three and fades
         * out any playing music. Id 0 then clears the face bean. A non-zero id selects a bean,
         * loads the sticker's music and sets the distance limit.
         */
        private void setFaceStickerId(int stickerId) {
            if (this.paused) {
                return;
            }
            CameraGLView cameraGlView = this.viewRef.get();
            boolean isAnimalVisionMode = cameraGlView != null && cameraGlView.isAnimalVisionMode();
            faceChanged = stickerId != this.faceStickerId;
            if ((!faceChanged)
                    && (lastFilterType == CameraConfig.filterType)
                    && (lastCameraType == CameraController.getInstance().getCameraType())) {
                return;
            }
            this.faceStickerId = stickerId;
            lastFilterType = CameraConfig.filterType;
            lastCameraType = CameraController.getInstance().getCameraType();
            // Also creates the audio player if needed, so playMusicForSticker below can use it.
            musicFadeControl(false, true);
            if (stickerId == 0) {
                releaseSurfaceFlag(false);
                if (this.faceLayer != null) {
                    this.faceLayer.clearFaceBean();
                }
                return;
            }
            if (!isAnimalVisionMode) {
                // Starts orientation tracking, which setThinFaceScale relies on for its portrait
                // test. The listener is enabled whenever the device can detect orientation.
                enableOrientationListener(false);
            } else {
                releaseSurfaceFlag(false);
                if (this.faceLayer != null) {
                    this.faceLayer.clearFaceBean();
                }
            }
            playMusicForSticker(stickerId);
            if (this.faceLayer != null) {
                // In animal vision mode no bean is selected, since the bean was cleared above.
                // Otherwise CameraConfig decides: with stringKey set, a blend-mode exclusion list
                // and the key are passed; with only posterConfig set, the poster bean is chosen;
                // otherwise the plain selection is used.
                if (!isAnimalVisionMode) {
                    if (CameraConfig.stringKey != null) {
                        this.faceLayer.setNotApplyBlendModeFolderList(CameraConfig.filterNames);
                        this.faceLayer.selectFaceBean(stickerId, CameraConfig.filterName, CameraConfig.cachedName, CameraConfig.stringKey, null);
                    } else if (CameraConfig.posterConfig != null) {
                        this.faceLayer.selectFaceBean(stickerId, "wow_poster", CameraConfig.cachedName, "", CameraConfig.posterConfig);
                    } else {
                        this.faceLayer.selectFaceBean(stickerId, CameraConfig.filterName, CameraConfig.cachedName);
                    }
                }
            }
            // -1 is used when no face sticker is configured.
            this.faceDistanceLimit = CameraConfig.faceSticker != null ? CameraConfig.faceSticker.getDistanceLimit() : -1.0f;
        }

        /**
         * Looks in the sticker's folder under FaceStickerHelper.rootDir for music.mp3 first, then
         * music.wav. When neither exists the source is set to null. audioPlayer is non-null here
         * because setFaceStickerId calls musicFadeControl first.
         */
        private void playMusicForSticker(int stickerId) {
            String musicPath = FaceStickerHelper.rootDir + String.valueOf(stickerId) + "/music.mp3";
            File musicFile = new File(musicPath);
            if (musicFile.exists()) {
                this.audioPlayer.setSource(musicFile);
                return;
            }
            String wavPath = FaceStickerHelper.rootDir + String.valueOf(stickerId) + "/music.wav";
            File wavFile = new File(wavPath);
            if (wavFile.exists()) {
                this.audioPlayer.setSource(wavFile);
                return;
            }
            this.audioPlayer.setSource(null);
        }

        /**
         * Creates the player on first use. With isShow true and a window surface present, it
         * starts decoding in one player state; otherwise it stops the player in another state,
         * fading out when isFadeOut is true.
         */
        private void musicFadeControl(boolean isShow, boolean isFadeOut) {
            if (this.audioPlayer == null) {
                this.audioPlayer = new MediaAudioPlayer();
            }
            if (isShow && this.cameraSurface != null) {
                if (this.audioPlayer.getState() == 2) {
                    this.audioPlayer.decodeAsync();
                }
            } else if (this.audioPlayer.getState() == 1) {
                this.audioPlayer.stop(isFadeOut);
            }
        }

        /**
         * Builds the filter for filterInfo and makes it current. Null info or a paused thread
         * leaves everything unchanged. The manager is created on the first call. Every call then
         * reapplies surface size, rotation, flips, sticker and poster config before creating the
         * filter at the view's video size, or 640x480 if the view is gone. It must run on this
         * thread with a current context, since init compiles the shader program.
         */
        private void applyFilter(IFilterInfo filterInfo, int mode, boolean isCropFilter) {
            if (this.paused) {
                return;
            }
            if (filterInfo == null) {
                return;
            }
            if (!this.hasFilter) {
                this.hasFilter = true;
            }
            this.filterMode = mode;
            this.currentFilterInfo = filterInfo;
            this.filterKind = filterInfo.getId();
            this.filterReversed = isCropFilter;
            CameraGLView bcView = this.viewRef.get();
            int videoWidth = bcView != null ? bcView.videoWidth : 640;
            int videoHeight = bcView != null ? bcView.videoHeight : 480;
            if (this.filterManager == null) {
                this.filterManager = new FilterManager(this.context);
                this.filterManager.setFilterId(this.filterKind);
                this.filterManager.setFilterInfo(filterInfo);
                this.filterManager.setLivePreview(true);
                this.filterManager.setEditMode(false);
                this.filterManager.setFaceEffectEnabled(true);
                this.filterManager.setRotationChanged(true);
                this.filterManager.setAdjustParams(new ImageAdjustments.AdjustParams());
                this.filterManager.setCameraMode(true);
            }

            // rotationDirty becomes true once setFilterGroupOrientation has run, and from then on
            // each rebuild reports a rotation change to the manager.
            if (this.rotationDirty) {
                this.filterManager.setRotationChanged(true);
            } else {
                this.filterManager.setRotationChanged(false);
            }
            this.filterManager.setPosterWowConfig(bcView.getPosterWowConfig());
            this.filterManager.setFaceSticker(CameraConfig.faceSticker);
            this.filterManager.setSurfaceSize(this.surfaceWidth, this.surfaceHeight);
            this.filterManager.setAnimalVisionMode(bcView.isAnimalVisionMode());
            this.filterManager.setRotation(this.displayRotation.asInt(), this.flipHorizontal, this.flipVertical);
            this.filterManager.setFilterId(this.filterKind);//设置滤镜种类
            this.filterManager.setFilterInfo(filterInfo);
            this.filterManager.setSaving(false);
            // The old filter's GL resources are released before the replacement is created.
            if (this.currentFilter != null) {
                this.currentFilter.destroy();
            }
            // Mode 0 keeps the filter manager's stored dark-corner setting. Mode 1 forces it on,
            // and any other mode forces it off, for this filter only.
            boolean storedDarkCorner = this.filterManager.isDarkCorner();
            if (mode != 0) {
                this.filterManager.setDarkCorner(mode == 1);
            }
            if ((filterInfo instanceof CloudFilterInfo)) {
                this.currentFilter = this.filterManager.createCloudFilter((CloudFilterInfo) filterInfo, videoWidth, videoHeight, this.filterManager.getAdjustParams(), false);
            } else {
                this.currentFilter = this.filterManager.createFilter(this.filterManager.getFilterSource(), videoWidth, videoHeight, this.filterManager.getAdjustParams(), false);
            }
            this.filterManager.setDarkCorner(storedDarkCorner);
            // The new filter must be initialized before its program can be bound and sized.
            this.currentFilter.init();
            // viewportInit is false only when onSurfaceChangedSize deferred setup because this
            // filter message was pending, so the viewport is set here once in that case.
            if (!this.viewportInit) {
                this.viewportInit = true;
                GLES20.glViewport(0, 0, this.outputWidth, this.outputHeight);
            }
            GLES20.glUseProgram(this.currentFilter.getProgram());
            this.currentFilter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        }

        /**
         * Only rotations 90 and 270 change the flips: the front camera gets none, and the back
         * camera gets a vertical flip. For 0 and 180 the previous flip values stay. Zeroing the
         * frame size makes the next uploaded frame recompute texture coordinates and the render
         * matrix.
         */
        private void applyFilterRotation() {

            if (this.frontFacing) {
                switch (this.displayRotation) {
                    case ROTATION_90:
                    case ROTATION_270:
                        this.flipHorizontal = false;
                        this.flipVertical = false;
                        break;
                }
            } else {
                switch (this.displayRotation) {
                    case ROTATION_90:
                    case ROTATION_270:
                        this.flipHorizontal = false;
                        this.flipVertical = true;
                        break;
                }
            }
            this.frameWidth = 0;
            this.frameHeight = 0;
            this.rotationDirty = true;
        }

        protected void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            try {
                // Makes the new window surface current so that later GL calls on this thread,
                // including the renderer string query, target it.
                this.cameraSurface = new WindowSurface(this.eglCore2, surfaceHolder, false);
                this.cameraSurface.makeCurrent();
                this.surfaceOk = true;
                CameraController.getInstance().setGpuModel(GLES20.glGetString(GLES20.GL_RENDERER));
                GlUtil.checkGlError("cameraSurfaceCreated");
            } catch (Exception e) {
                // After a failure, surfaceOk stays false until a surface is created successfully,
                // and onSurfaceChangedSize returns without setting anything up.
                this.surfaceOk = false;
                CameraGLView bcView = this.viewRef.get();
                if (this.readyCallback == null) {
                    this.readyCallback = bcView.readyCallback;
                }
                // Only runs for a real sticker, since -1 means never set and 0 means none.
                if ((bcView != null) && (this.faceStickerId != -1) && (this.faceStickerId != 0)) {
                    if (bcView.renderHandler != null) {
                        bcView.renderHandler.sendReleaseSurfaceFlag(true);
                    } else if (bcView.renderThread != null) {
                        bcView.renderThread.releaseSurfaceFlag(true);
                    }
                }
                if (this.readyCallback != null) {
                    this.readyCallback.onError(e);
                }
                e.printStackTrace();
            }
        }

        /**
         * Ignores zero sizes and surfaces whose creation failed. The OES texture is created first
         * because openCameraOutput passes its SurfaceTexture to the camera. The output size is
         * computed there before the framebuffers are sized to it. Viewport setup waits when a
         * filter message is queued, because applyFilter will do it. A new FaceLayer is made for
         * each size change.
         */
        protected void onSurfaceChangedSize(int width, int height) {
            if ((width == 0) || (height == 0) || (!this.surfaceOk)) {
                return;
            }
            GlUtil.checkGlError("cameraSurfaceChanged a");
            createOesTexture();
            openCameraOutput(width, height);
            if (!this.renderHandler.hasMessages(6)) {
                this.viewportInit = true;
                initFilterViewport(this.outputWidth, this.outputHeight);
            } else {
                this.viewportInit = false;
            }

            prepareFramebuffers(this.outputWidth, this.outputHeight);

            createScreenRect();

            this.faceLayer = new FaceLayer();

            this.faceLayer.surfaceChanged(this.outputWidth, this.outputHeight, this.surfaceWidth, this.surfaceHeight);
        }

        //根据surfaceView大小和相机ratio等的计算最终预览View大小(preview宽高)
        private void computeOutputSize(int width, int height) {
            // Only camera type 1 adapts the output size to the preview ratio; other types use the
            // surface size as is. Example: preview 1440x1080 (ratio 1.333) on a 1080x1920 surface
            // gives 1920/1080 > 1.333, so outputWidth = 1080 * 1920 / 1440 = 1440 and outputHeight
            // = 1920. A 16:9 preview on a 1080x2160 surface gives height 2160 and width
            // round(0.5625 * 2160) = 1215.
            CameraGLView bcView = this.viewRef.get();
            this.surfaceWidth = width;
            this.surfaceHeight = height;
            if (bcView != null) {
                if (bcView.cameraManager.getCameraType() == 1) {
                    Camera.Size previewSize = bcView.cameraManager.findPreviewSize(bcView.cameraManager
                            .getPreviewWidth(), bcView.cameraManager.getPreviewHeight());
                    if (previewSize != null) {
                        int previewWidth = previewSize.width;
                        int previewHeight = previewSize.height;
                        float ratio = (float) previewWidth / previewHeight;
                        if (ratio != 1.7777778F) {
                            if ((float) height / width > ratio) {
                                this.outputWidth = (previewHeight * height / previewWidth);
                                this.outputHeight = height;
                            } else {
                                this.outputHeight = (previewWidth * width / previewHeight);
                                this.outputWidth = width;
                            }
                        } else if (isPortraitRatio(width, height)) {
                            this.outputHeight = height;
                            this.outputWidth = ((int) Math.round(0.5625D * height));
                        } else {
                            this.outputWidth = width;
                            this.outputHeight = ((int) Math.round(1.7777777777777777D * width));
                        }
                    } else {
                        this.outputWidth = width;
                        this.outputHeight = height;
                    }
                } else {
                    this.outputWidth = width;
                    this.outputHeight = height;
                }
            } else {
                this.outputWidth = width;
                this.outputHeight = height;
            }
        }

        protected void notifySurfaceError() {
            if (this.previewHandler != null) {
                // Sent to the main-thread handler only when one has been installed through message
                // 13.
                this.previewHandler.sendEmptyMessage(4103);
            }
        }


        protected void onSurfaceDestroyed() {
            // The encoder is dropped first, so the recording branch of drawFrame is skipped from
            // now on.
            this.videoEncoder = null;
            // Teardown runs in an order: the GL objects are released while the context is still
            // current, then the context is detached and the surfaces are released. The pending
            // queue is cleared so stale frame uploads do not run against the next surface.
            releaseSurfaceFlag(true);
            releaseOesTexture();
            releaseFramebuffers();
            releaseScreenRect();
            releaseFaceTexture();
            releaseIntBuffer();
            if (this.eglCore2 != null) {
                this.eglCore2.makeNothingCurrent();
            }
            releaseSurfaces();
            if (this.recordSurface != null) {
                this.recordSurface.release();
                this.recordSurface = null;
            }
            if (this.pendingQueue != null) {
                this.pendingQueue.clear();
            }
            this.frameWidth = 0;
            this.frameHeight = 0;
            if (this.faceLayer != null) {
                this.faceLayer.surfaceDestroyed();
                this.faceLayer = null;
            }
            // Clearing the main-thread handler means errors from the next surface are not reported
            // until message 13 installs a handler again.
            if (this.previewHandler != null) {
                this.previewHandler = null;
            }
            if (this.audioPlayer != null) {
                this.audioPlayer.stop(true);
                this.audioPlayer = null;
            }
            if (this.orientationListener != null) {
                try {
                    this.orientationListener.disable();
                } catch (Exception e) {
                    AppLog.error("[cameraSurfaceDestroyed]", e);
                }
            }
        }

        /**
         * Releases any previous screen rect together with its program before creating a TEXTURE_2D
         * one. drawFrame also calls this when needsFrameRect is set.
         */
        private void createScreenRect() {
            if (this.fullFrameRect != null) {
                this.fullFrameRect.release(true);
            }
            this.fullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
        }

        private void releaseScreenRect() {
            try {
                if (this.fullFrameRect != null) {
                    this.fullFrameRect.release(true);
                    this.fullFrameRect = null;
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Requires currentFilter to be non-null; the constructor's pass-through filter covers the
         * first surface.
         */
        private void initFilterViewport(int width, int height) {
            this.currentFilter.init();
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(this.currentFilter.getProgram());
            this.currentFilter.onOutputSizeChanged(width, height);
        }

        /**
         * Opens the camera asynchronously, computes the output size, starts the preview into the
         * OES SurfaceTexture with this thread as frame callback, and passes the output size to the
         * controller. The preview buffer holds 2 bytes per pixel, so 1280x720 gives 1,843,200
         * bytes. If that allocation fails, the previous buffer stays, and copyPreviewData skips
         * copying when the buffer is null.
         */
        private void openCameraOutput(int width, int height) {
            CameraGLView bcView = this.viewRef.get();

            if (bcView != null) {
                CameraController cameraController = bcView.cameraManager;
                if (cameraController != null) {
                    cameraController.openCameraAsync(CameraConfig.filterType == 1);
                    computeOutputSize(width, height);
                    cameraController.startPreviewAsync(this.cameraTexture, bcView.cameraManager.getPreviewWidth
                            (), bcView.cameraManager.getPreviewHeight(), this);
                    cameraController.setViewSize(this.outputWidth, this.outputHeight);

                    try {
                        this.previewBuffer = new byte[(CameraController.getInstance().getPreviewWidth() * CameraController
                                .getInstance().getPreviewHeight() * 2)];
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }

                // Drawing and frame handling stay off until this enables them.
                setDrawEnabled(true, bcView.stickerId != 0);

            }
        }

        /**
         * The window surface is released before the camera. The camera release is posted to
         * CameraThread after an asynchronous preview stop.
         */
        private void releaseSurfaces() {
            if (this.cameraSurface != null) {
                this.cameraSurface.release();
                this.cameraSurface = null;
            }
            CameraController.getInstance().stopPreviewAsync();
            CameraThread.post(new Runnable() {
                @Override
                public void run() {
                    CameraController.getInstance().releaseCameraAsync();
                }
            });
        }

        /**
         * External OES texture that the camera writes into via the SurfaceTexture. The clear color
         * and disabled depth test are set here for the context.
         */
        private void createOesTexture() {
            this.oesFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            this.oesTextureId = this.oesFrameRect.createTextureObject();
            this.cameraTexture = new SurfaceTexture(this.oesTextureId);
            GLES20.glClearColor(0.153F, 0.153F, 0.153F, 1.0F);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        /**
         * Releases only the SurfaceTexture and resets texSlot.
         */
        private void releaseOesTexture() {
            this.texSlot = 0;
            if (this.cameraTexture != null) {
                this.cameraTexture.release();
                this.cameraTexture = null;
            }
        }

        /**
         * Builds two RGBA offscreen targets of w x h, each a texture attached to a framebuffer.
         * Pair 1 is the main target and the source drawn to the screen; pair 2 receives the filter
         * output in face-layer blend mode. Old objects are released first, so resizing replaces
         * them. An incomplete framebuffer is reported and thrown, and handler case 3 turns that
         * into an error notice.
         */
        private void prepareFramebuffers(int w, int h) {
            releaseFramebuffers();
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            GlUtil.checkGlError("glGenTextures");
            this.texture1 = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture1);
            GlUtil.checkGlError("glBindTexture " + this.texture1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.checkGlError("glTexParameter");

            GLES20.glGenFramebuffers(1, ids, 0);
            GlUtil.checkGlError("glGenFramebuffers");
            this.framebuffer1 = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer1);
            GlUtil.checkGlError("glBindFramebuffer " + this.framebuffer1);
            GLES20.glGenRenderbuffers(1, ids, 0);
            GlUtil.checkGlError("glGenRenderbuffers");
            this.renderbuffer = ids[0];
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.texture1, 0);
            GlUtil.checkGlError("glFramebufferTexture2D");
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                ImageLibConfig.FileStorage.reportFramebufferError(w, h, status);
                throw new RuntimeException("Framebuffer not complete, status=" + status + ", width = " + w + ", height = " + h);
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GlUtil.checkGlError("prepareFramebuffer done");

            int[] ids2 = new int[1];
            GLES20.glGenTextures(1, ids2, 0);
            GlUtil.checkGlError("glGenTextures");
            this.texture2 = ids2[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture2);
            GlUtil.checkGlError("glBindTexture " + this.texture2);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.checkGlError("glTexParameter");

            GLES20.glGenFramebuffers(1, ids2, 0);
            GlUtil.checkGlError("glGenFramebuffers");
            this.framebuffer2 = ids2[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer2);
            GlUtil.checkGlError("glBindFramebuffer " + this.framebuffer2);

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.texture2, 0);
            GlUtil.checkGlError("glFramebufferTexture2D");
            int status2 = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status2 != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                ImageLibConfig.FileStorage.reportFramebufferError(w, h, status2);
                throw new RuntimeException("Framebuffer not complete, status=" + status2 + ", width = " + w + ", height = " + h);
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GlUtil.checkGlError("prepareFramebuffer done");
        }

        /**
         * Deletes only ids above 0 and then sets them to -1, so a second call, or a call before
         * any setup when the ids are still 0, deletes nothing. Leftover GL errors are cleared at
         * the end.
         */
        private void releaseFramebuffers() {
            int[] ids = new int[1];
            if (this.texture1 > 0) {
                ids[0] = this.texture1;
                GLES20.glDeleteTextures(1, ids, 0);
                this.texture1 = -1;
            }
            if (this.framebuffer1 > 0) {
                ids[0] = this.framebuffer1;
                GLES20.glDeleteFramebuffers(1, ids, 0);
                this.framebuffer1 = -1;
            }
            if (this.renderbuffer > 0) {
                ids[0] = this.renderbuffer;
                GLES20.glDeleteRenderbuffers(1, ids, 0);
                this.renderbuffer = -1;
            }
            if (this.texture2 > 0) {
                ids[0] = this.texture2;
                GLES20.glDeleteTextures(1, ids, 0);
                this.texture2 = -1;
            }
            if (this.framebuffer2 > 0) {
                ids[0] = this.framebuffer2;
                GLES20.glDeleteFramebuffers(1, ids, 0);
                this.framebuffer2 = -1;
            }
            GlUtil.clearGlError("releaseFrameBuffer");
        }

        private void releaseIntBuffer() {
            if (this.argbBuffer != null) {
                this.argbBuffer.clear();
                this.argbBuffer = null;
            }
        }

        /**
         * The face layer is first pointed away from the texture, and the texture is then deleted.
         * Resetting the id to -1 makes the next upload through OpenGlUtils.loadTexture allocate a
         * new texture.
         */
        private void releaseFaceTexture() {
            if (this.faceTextureId != -1) {
                int[] ids = new int[1];
                ids[0] = this.faceTextureId;
                if (this.faceLayer != null) {
                    this.faceLayer.setLayerConfig(-1, Rotation.NORMAL, false, false, true, -1);
                }
                GLES20.glDeleteTextures(1, ids, 0);
                this.faceTextureId = -1;
            }
        }

        /**
         * Fits the frame to the output, swapping view axes for 90 and 270. Example: output
         * 1080x2160, frame 1280x720, rotation 270 gives view 2160x1080 and maxRatio max(1.6875,
         * 1.5) = 1.6875, so the scaled size is 2160x1215 with widthRatio 1.0 and heightRatio
         * 1.125. Without crop or fill, vertex x becomes ±1/1.125 = ±0.889. With CENTER_CROP,
         * texture y insets by (1 - 1/1.125) / 2 = 0.056.
         */
        private void updateTextureCoords() {
            float viewWidth = this.outputWidth;
            float viewHeight = this.outputHeight;
            if ((this.displayRotation == Rotation.ROTATION_270) || (this.displayRotation == Rotation.ROTATION_90)) {
                viewWidth = this.outputHeight;
                viewHeight = this.outputWidth;
            }
            float maxRatio = Math.max(viewWidth / this.frameWidth, viewHeight / this.frameHeight);
            int scaledWidth = Math.round(this.frameWidth * maxRatio);
            int scaledHeight = Math.round(this.frameHeight * maxRatio);
            float widthRatio = scaledWidth / viewWidth;
            float heightRatio = scaledHeight / viewHeight;
            float[] vertices = VERTEX_COORDS;
            float[] texCoords = TextureRotationUtil.getRotation(this.displayRotation, this.flipHorizontal, this.flipVertical);
            if (this.scaleType == GPUImage.ScaleType.CENTER_CROP) {
                float cropX = (1.0F - 1.0F / widthRatio) / 2.0F;
                float cropY = (1.0F - 1.0F / heightRatio) / 2.0F;
                float[] cropped = new float[8];
                cropped[0] = applyCoordinateOffset(texCoords[0], cropX);
                cropped[1] = applyCoordinateOffset(texCoords[1], cropY);
                cropped[2] = applyCoordinateOffset(texCoords[2], cropX);
                cropped[3] = applyCoordinateOffset(texCoords[3], cropY);
                cropped[4] = applyCoordinateOffset(texCoords[4], cropX);
                cropped[5] = applyCoordinateOffset(texCoords[5], cropY);
                cropped[6] = applyCoordinateOffset(texCoords[6], cropX);
                cropped[7] = applyCoordinateOffset(texCoords[7], cropY);
                texCoords = cropped;
            } else if (!this.fillScreen) {
                vertices = new float[8];
                vertices[0] = (VERTEX_COORDS[0] / heightRatio);
                vertices[1] = (VERTEX_COORDS[1] / widthRatio);
                vertices[2] = (VERTEX_COORDS[2] / heightRatio);
                vertices[3] = (VERTEX_COORDS[3] / widthRatio);
                vertices[4] = (VERTEX_COORDS[4] / heightRatio);
                vertices[5] = (VERTEX_COORDS[5] / widthRatio);
                vertices[6] = (VERTEX_COORDS[6] / heightRatio);
                vertices[7] = (VERTEX_COORDS[7] / widthRatio);
            }
            this.vertexBuffer.clear();
            this.vertexBuffer.put(vertices).position(0);
            this.textureBuffer.clear();
            this.textureBuffer.put(texCoords).position(0);
        }

        /**
         * Assumes each coordinate is exactly 0 or 1: 0 moves in to the inset, and anything else
         * moves to 1 - inset.
         */
        private float applyCoordinateOffset(float coordinate, float inset) {
            return coordinate == 0.0F ? inset : 1.0F - inset;
        }

        private float toGlitchOffset(float progress) {
            return progress * 0.004F - 0.2F;
        }

        private float toAlphaBlendMix(int progress) {
            return 1.0F - progress / 100.0F;
        }


        /**
         * Strictly taller than 16:9, so an exact 1080x1920 surface is not portrait here.
         * computeOutputSize then gives 1080 x round(1.7778 * 1080) = 1080x1920.
         */
        private boolean isPortraitRatio(int width, int height) {
            return (float) height / width > 1.7777778F;
        }

        private void queueRunnable(Runnable runnable) {
            synchronized (this.pendingQueue) {
                this.pendingQueue.add(runnable);
            }
        }

        /**
         * The queue's lock is held while draining, so queueRunnable on the camera thread waits
         * until the tasks have run.
         */
        private void runQueued(final Queue<Runnable> queue) {
            synchronized (queue) {
                while (!queue.isEmpty()) {
                    queue.poll().run();
                }
            }
        }

        @Override
        public void onPreviewFrame(final byte[] bytes, Camera camera) {
            CameraGLView view = this.viewRef.get();
            Camera.Parameters parameters = view != null && view.cameraManager != null ?
                    view.cameraManager.getParameters() : null;
            if ((this.drawEnabled) && (this.pendingQueue.isEmpty()) && (camera != null) && (parameters != null)) {
                final Camera.Size previewSize = parameters.getPreviewSize();
                if ((this.pendingQueue.isEmpty()) && (previewSize != null)) {
                    copyPreviewData(bytes);
                    queueRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (RenderThread.this.argbBuffer == null
                                        || RenderThread.this.argbBuffer.capacity() < previewSize.width * previewSize.height) {
                                    // The ARGB buffer is reallocated whenever the preview size
                                    // outgrows it. releaseIntBuffer on surface destroy
                                    // forces it to be reallocated for the next session.
                                    RenderThread.this.argbBuffer = IntBuffer.allocate(previewSize.width * previewSize.height);
                                }
                                GPUImageNativeLibrary.YUVtoRBGA(bytes, previewSize.width, previewSize.height, RenderThread.this.argbBuffer.array());

                                RenderThread.this.faceTextureId = OpenGlUtils.loadTexture(RenderThread.this.argbBuffer, previewSize, RenderThread
                                        .this.faceTextureId);

                                // Runs only when the width changes, which includes the zeroed size
                                // after a rotation change or surface teardown. The render matrix
                                // maps frame pixels to output pixels: it centers the frame,
                                // rotates by the display rotation, mirrors x for the front camera,
                                // flips y, scales to the output (axes swapped at 90 and 270), and
                                // moves the origin to the output center.
                                if (RenderThread.this.frameWidth != previewSize.width) {
                                    RenderThread.this.frameWidth = previewSize.width;
                                    RenderThread.this.frameHeight = previewSize.height;
                                    RenderThread.this.updateTextureCoords();
                                    RenderThread.this.renderMatrix.reset();
                                    RenderThread.this.renderMatrix.postTranslate(-RenderThread.this.frameWidth / 2, -RenderThread
                                            .this.frameHeight / 2);
                                    RenderThread.this.renderMatrix.postRotate(RenderThread.this.displayRotation.asInt());
                                    RenderThread.this.renderMatrix.postScale(RenderThread.this.frontFacing ? -1.0F : 1.0F, -1.0F);
                                    if ((RenderThread.this.displayRotation == Rotation.ROTATION_270) || (RenderThread.this
                                            .displayRotation == Rotation.ROTATION_90)) {
                                        RenderThread.this.renderMatrix.postScale((float) RenderThread.this.outputHeight / RenderThread.this.frameWidth,
                                                (float) RenderThread.this.outputWidth / RenderThread.this.frameHeight);
                                    } else {
                                        RenderThread.this.renderMatrix.postScale((float) RenderThread.this.outputWidth / RenderThread.this.frameWidth,
                                                (float) RenderThread.this.outputHeight / RenderThread.this.frameHeight);
                                    }
                                    RenderThread.this.renderMatrix.postTranslate(RenderThread.this.outputWidth / 2, RenderThread
                                            .this.outputHeight / 2);
                                }
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // While a capture is pending, preview frames stop scheduling draws themselves.
                // markCaptureRequested sets captureInProgress, and the frame is then driven by
                // takePicture's explicit frame-time message; drawFrame clears it once that frame
                // is read back.
                if (!this.captureInProgress) {
                    this.renderHandler.sendFrameTime(System.nanoTime());
                }
            }
        }

        /**
         * Guarded by the buffer's own lock. Frames longer than the buffer are skipped, and
         * exceptions are printed rather than passed to the camera thread.
         */
        private void copyPreviewData(byte[] data) {
            try {
                if (this.previewBuffer == null) {
                    return;
                }
                synchronized (this.previewBuffer) {
                    if (data.length > this.previewBuffer.length) {
                        return;
                    }
                    System.arraycopy(data, 0, this.previewBuffer, 0, data.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing when the state is unchanged.
         */
        private void setDrawEnabled(boolean enabled, boolean showOrientationChangedMessage) {
            if (this.drawEnabled == enabled) {
                return;
            }
            CameraGLView cameraGlView = this.viewRef.get();
            this.drawEnabled = enabled;
        }


        private void onViewPause() {
            AppLog.verbose("onViewPause");
        }

        /**
         * Creates the listener once, with the application context. Angles map to quadrants: 315 up
         * to 45 gives 0, 45–134 gives 1, 135–224 gives 2, and 225–314 gives 3. 315 matches the
         * first test, and the listener's unknown value of -1 falls through to state -1. Only a
         * change of quadrant posts message 14.
         */
        private void enableOrientationListener(boolean isEnabled) {
            if (this.orientationListener == null) {
                // If orientation cannot be detected, the listener stays disabled.
                this.orientationListener = new OrientationEventListener(TheApplication.getAppContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int angle) {
                        if (RenderThread.this.renderHandler != null) {
                            int orientationState;
                            if ((angle >= 315) || (angle < 45)) {
                                orientationState = 0;
                            } else if ((angle >= 45) && (angle < 135)) {
                                orientationState = 1;
                            } else if ((angle >= 135) && (angle < 225)) {
                                orientationState = 2;
                            } else if ((angle >= 225) && (angle <= 315)) {
                                orientationState = 3;
                            } else {
                                orientationState = -1;
                            }
                            if (orientationState != RenderThread.this.orientationState) {
                                RenderThread.this.orientationState = orientationState;
                                RenderThread.this.renderHandler.sendOrientationChanged();
                            }
                        }
                    }
                };
            }
            if (this.orientationListener.canDetectOrientation()) {
                this.orientationListener.enable();
            } else {
                this.orientationListener.disable();
            }
        }

        /**
         * Synchronized; resets syncIndex to 0.
         */
        private synchronized void releaseSurfaceFlag(boolean releaseFlag) {
            this.syncIndex = 0;
        }

        /**
         * Reads the default framebuffer right after the final composite and before the buffer
         * swap, so the bitmap shows the finished frame. GL rows start at the bottom, so source row
         * r goes to destination row height - r - 1; with height 4, row 0 lands in row 3. A
         * 1080x1920 surface needs two arrays of 2,073,600 ints, about 8.3 MB each.
         */
        private void captureFrameBitmap() {
            int[] lineBuffer = new int[this.surfaceWidth * this.surfaceHeight];
            IntBuffer rgbaBuffer = IntBuffer.allocate(this.surfaceWidth * this.surfaceHeight);
            GLES20.glReadPixels(0, 0, this.surfaceWidth, this.surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
            int[] rgbaArray = rgbaBuffer.array();
            int lineIndex;
            for (int row = 0; row < this.surfaceHeight; ++row) {
                for (int col = 0; col < this.surfaceWidth; ++col) {
                    lineIndex = (this.surfaceHeight - row - 1) * this.surfaceWidth + col;
                    lineBuffer[lineIndex] = rgbaArray[(row * this.surfaceWidth + col)];
                }
            }
            rgbaBuffer.clear();
            Bitmap bmp = Bitmap.createBitmap(this.surfaceWidth, this.surfaceHeight, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(IntBuffer.wrap(lineBuffer));
            if (this.readyCallback != null) {
                this.readyCallback.onPictureTaken(bmp);
            }
        }

        /**
         * Renders one frame when drawing is on and a window surface exists. The queued upload runs
         * first, then face data feeds the filter, the filter draws into an offscreen target, the
         * face layer is drawn, and the result goes to the screen. Capture readback and the
         * optional encoder pass follow.
         */
        public void drawFrame(long timestamp) {
            try {
                if (this.needsFrameRect) {
                    createScreenRect();
                    this.needsFrameRect = false;
                }
                if (this.readyCallback == null) {
                    this.readyCallback = this.viewRef.get().readyCallback;
                }
                if ((this.drawEnabled) && (this.cameraSurface != null)) {
                    // Called on this thread once per drawn frame, before any GL work.
                    this.readyCallback.onDrawFrame();
                    this.cameraSurface.makeCurrent();
                    int texture;
                    int framebuffer;
                    // In blend mode the filter draws into pair 2, so the face layer can blend that
                    // output onto pair 1; otherwise it draws straight into pair 1.
                    if ((this.faceLayer != null) && (this.faceLayer.isBlendMode())) {
                        texture = this.texture2;
                        framebuffer = this.framebuffer2;
                    } else {
                        texture = this.texture1;
                        framebuffer = this.framebuffer1;
                    }
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
                    GlUtil.checkGlError("glBindFramebuffer");
                    // Clears the bound target to white with premultiplied-alpha blending enabled.
                    resetGlState();
                    // The queued texture upload runs here with the context current, refreshing
                    // faceTextureId and, on a size change, the coordinates.
                    runQueued(this.pendingQueue);
                    GLES20.glUseProgram(this.currentFilter.getProgram());

                    if ((this.faceLayer != null) && (this.filterManager != null)) {
                        // Face shaping 0 skips the landmark work, and facesFound then keeps its
                        // previous value.
                        if (this.filterManager.getFaceShaping() != 0) {
                            FaceLayer.FaceShapingControlPoints[] controlPointsArray = this.faceLayer
                                    .getMultipleFaceShapingControlPoints(
                                    CameraController.getInstance().getCameraType(), this.frontFacing);
                            //美形
                            boolean hasFaces = false;
                            this.facesFound = false;
                            for (int idx = 0; idx < controlPointsArray.length; idx++) {
                                FaceLayer.FaceShapingControlPoints points = controlPointsArray[idx];
                                if (controlPointsArray[idx].hasFace) {
                                    hasFaces = this.facesFound = true;
                                }
                                // Head rects are normalized by the surface size. For the front
                                // camera at 90 both axes are mirrored as well: with width 1080,
                                // left 100 and right 300 become 780/1080 = 0.722 and 980/1080 =
                                // 0.907. At 0 and 180 the front camera's rect is left unchanged.
                                if (this.frontFacing) {
                                    if (this.displayRotation == Rotation.ROTATION_270) {
                                        points.headRectF.left /= this.surfaceWidth;
                                        points.headRectF.top /= this.surfaceHeight;
                                        points.headRectF.bottom /= this.surfaceHeight;
                                        points.headRectF.right /= this.surfaceWidth;
                                    } else if (this.displayRotation == Rotation.ROTATION_90) {
                                        float left = points.headRectF.left;
                                        points.headRectF.left = ((this.surfaceWidth - points.headRectF.right) / this.surfaceWidth);
                                        points.headRectF.right = ((this.surfaceWidth - left) / this.surfaceWidth);
                                        float top = points.headRectF.top;
                                        points.headRectF.top = ((this.surfaceHeight - points.headRectF.bottom) / this.surfaceHeight);
                                        points.headRectF.bottom = ((this.surfaceHeight - top) / this.surfaceHeight);
                                    } else if (this.displayRotation == Rotation.ROTATION_180) {
                                    }
                                } else {
                                    points.headRectF.left /= this.surfaceWidth;
                                    points.headRectF.top /= this.surfaceHeight;
                                    points.headRectF.bottom /= this.surfaceHeight;
                                    points.headRectF.right /= this.surfaceWidth;
                                }
                                // Each face takes 4 contour points (8 floats), 2 jaw points (4
                                // floats) and 4 horizontal radii. For idx 1 that means contour
                                // floats 8–15, jaw floats 4–7 and radii 4–7.
                                int start = idx * 4;
                                int end = (idx + 1) * 4;
                                applyFaceEffects(idx, points.leftEyeCenter, points.rightEyeCenter, points.bigEyeEffectRadius,
                                        Arrays.copyOfRange(points.thinFaceContourPoints1, start * 2, end * 2),
                                        Arrays.copyOfRange(points.thinFaceContourPoints2, start * 2, end * 2),
                                        points.thinFaceEffectRadius,
                                        Arrays.copyOfRange(points.effectFaceContourPoints1, start * 2, end * 2),
                                        Arrays.copyOfRange(points.effectFaceContourPoints2, start * 2, end * 2),
                                        Arrays.copyOfRange(points.effectFaceJawPoints, idx * 2 * 2, (idx + 1) * 2 * 2),
                                        points.hasFace,
                                        Arrays.copyOfRange(points.effectFaceHorizontalBaseRadius, start, end),
                                        points.effectFaceVerticalBaseRadius[idx], points.headRectF, points.degree, hasFaces);
                            }
                        }
                        if (this.filterManager.needsFacePoints()) {
                            applyFaceFilterPoints(this.faceLayer.getFacePoints());
                            setFaceRectPoints(this.faceLayer.getFaceRectPoints());
                        }
                    }

                    boolean hasWowPosterFilter = false;
                    boolean hasBlingFilter = false;
                    // Poster groups receive the face layer and screen rect so they can draw faces
                    // inside the filter pass. Poster and bling groups both suppress the separate
                    // face-layer draw further down.
                    if ((this.faceLayer != null) && (this.layerEnabled)) {
                        this.faceLayer.setLayerConfig(this.displayRotation, this.flipHorizontal, this.flipVertical, this.frontFacing);
                        if ((this.currentFilter instanceof GPUImageFilterGroup)) {
                            Iterator<GPUImageFilter> filterIterator = ((GPUImageFilterGroup) this.currentFilter).getFilters().iterator();
                            while (filterIterator.hasNext()) {
                                GPUImageFilter filter = filterIterator.next();
                                if ((filter instanceof GPUImageWowPosterFilterGroup)) {
                                    ((GPUImageWowPosterFilterGroup) filter).setFaceLayer(this.faceLayer, this.fullFrameRect);
                                    hasWowPosterFilter = true;
                                }
                                if ((filter instanceof GPUBlingFilterGroup)) {
                                    hasBlingFilter = true;
                                }
                            }
                        }
                    }

                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
                    this.currentFilter.onDraw(this.faceTextureId, this.vertexBuffer, this.textureBuffer);
                    // In blend mode the filter output in pair 2 is copied onto pair 1, which is
                    // the target for the face layer and the screen.
                    if ((this.faceLayer != null) && (this.faceLayer.isBlendMode())) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer1);
                        resetGlState();
                        this.fullFrameRect.drawFrame(texture, transformMatrix);
                    }
                    // In blend mode the face layer also receives the filter's texture and
                    // framebuffer to blend from.
                    if (!hasBlingFilter && !hasWowPosterFilter && (this.faceLayer != null) && (this.layerEnabled)) {
                        this.faceLayer.setLayerConfig(this.displayRotation, this.flipHorizontal, this.flipVertical, this.frontFacing);
                        if (this.faceLayer.isBlendMode()) {
                            this.faceLayer.setLayerConfig(texture, this.displayRotation, this.flipHorizontal, this.flipVertical, this
                                    .frontFacing, framebuffer);
                        }
                        this.faceLayer.onDraw(this.framebuffer1);
                    }
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    resetGlState();
                    // Composites pair 1 onto the window surface.
                    this.fullFrameRect.drawFrame(this.texture1, transformMatrix);
                    // The capture reads this composited frame. Clearing both flags afterwards lets
                    // onPreviewFrame post frame times again.
                    if (this.captureRequested) {
                        captureFrameBitmap();
                        this.captureRequested = false;
                        this.captureInProgress = false;
                    }
                    this.cameraSurface.swapBuffers();
                }
                // Recording needs an encoder and a window surface. The record surface is created
                // once per encoder, and the viewport is set to the view's video size when the view
                // is reachable. Pair 1 and the watermark are drawn there, and the encoder is
                // notified. The screen viewport and surface are restored afterwards.
                if (this.waterMarkEnabled && (this.videoEncoder != null) && (this.cameraSurface != null)) {
                    if (this.recordSurface == null) {
                        this.recordSurface = new WindowSurface(this.eglCore2, this.videoEncoder.getInputSurface(), false);
                    }
                    this.recordSurface.makeCurrent();
                    resetGlState();
                    this.recordWidth = CameraController.getInstance().getPreviewWidth();
                    this.recordWidth = CameraController.getInstance().getPreviewHeight();
                    CameraGLView bcView = this.viewRef.get();
                    if (bcView != null) {
                        this.recordWidth = bcView.getVideoWidth();
                        this.recordHeight = bcView.getVideoHeight();
                    }
                    GLES20.glViewport(0, 0, this.recordWidth, this.recordHeight);
                    this.fullFrameRect.drawFrame(this.texture1, transformMatrix);
                    this.faceLayer.drawWaterMark();
                    this.recordSurface.swapBuffers();
                    this.videoEncoder.onFrameAvailable(transformMatrix);
                    GLES20.glViewport(0, 0, this.outputWidth, this.outputHeight);
                    this.cameraSurface.makeCurrent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
                this.captureRequested = false;
                this.captureInProgress = false;
                this.readyCallback.onError(oom);
                oom.printStackTrace();
            }
        }

        private void resetGlState() {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        }

        /**
         * Resets the offsets and alpha level, records the rotation and lens facing, and recomputes
         * the flips, forcing new coordinates on the next frame.
         */
        public void setFilterGroupOrientation(int rotation, boolean isFrontCamera) {
            this.offsetX = -1;
            this.offsetY = -1;
            this.alphaLevel = 50;
            this.displayRotation = Rotation.fromInt(rotation);
            this.frontFacing = isFrontCamera;
            applyFilterRotation();
        }

        /**
         * Both flags are set together. captureInProgress stops onPreviewFrame from posting frame
         * times until drawFrame has read the frame back.
         */
        public void markCaptureRequested() {
            this.captureRequested = true;
            this.captureInProgress = true;
        }

        /**
         * While paused, applyFilter, setFaceStickerId and setFaceLevel return without changes.
         */
        public void setPaused(boolean pause) {
            this.paused = pause;
        }

        public void setFaceLevel(int level) {
            if (this.paused) {
                return;
            }
            this.levelSet = true;
            if (level > 0) {
                this.levelPositive = true;
            } else {
                this.levelPositive = false;
            }
            this.level = level;
        }

        public void setLayerEnabled(boolean enabled) {
            this.layerEnabled = enabled;
        }

        /**
         * A null encoder releases the record surface, so the next encoder gets a fresh one. When a
         * face layer exists, the watermark is rebuilt for each call.
         */
        public void setVideoEncoder(VideoEncoder encoder) {
            this.videoEncoder = encoder;
            if (encoder == null) {
                if (this.recordSurface != null) {
                    this.recordSurface.release();
                    this.recordSurface = null;
                }
            }
            if (this.faceLayer != null) {
                this.faceLayer.createFaceWaterMark(CameraCallbackBridge.getWaterMark());
            }
        }

        public void setFaceDetectListener(FaceDetectListener listener) {
            this.faceDetectListener = listener;
        }

        /**
         * Converts a view point to frame pixel coordinates based on the sensor orientation.
         * Example at 90 with frame 1280x720 and surface 1080x1920, point (540, 960): offsetX = 960
         * * 720/1080 = 640 and offsetY = 720 - 540 * 1280/1920 = 360. Orientations other than 0,
         * 90, 180 and 270 leave the offsets unchanged.
         */
        public void computeFaceOffset(int x, int y) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(CameraController.getInstance().getCameraId(), cameraInfo);
            switch (cameraInfo.orientation) {
                case 0:
                    float rate1 = (float) this.frameWidth / this.surfaceWidth;
                    float rate2 = (float) this.frameHeight / this.surfaceHeight;
                    offsetX = ((int) (x * rate1));
                    offsetY = ((int) (y * rate2));
                    break;
                case 90:
                    float fy = (float) this.frameHeight / this.surfaceWidth;
                    float fx = (float) this.frameWidth / this.surfaceHeight;
                    offsetX = ((int) (y * fy));
                    offsetY = (this.frameHeight - ((int) (x * fx)));
                    break;
                case 180:
                    float rateX = (float) this.frameWidth / this.surfaceWidth;
                    float rateY = (float) this.frameHeight / this.surfaceHeight;
                    offsetX = (this.frameWidth - ((int) (x * rateX)));
                    offsetY = ((int) (y * rateY));
                    break;
                case 270:
                    float fy3 = (float) this.frameHeight / this.surfaceWidth;
                    float fx3 = (float) this.frameWidth / this.surfaceHeight;
                    offsetX = (this.frameWidth - ((int) (y * fy3)));
                    offsetY = (this.frameHeight - ((int) (x * fx3)));
                    break;
            }
        }

        /**
         * Affects only the face layer that exists now; see CameraGLView.setErrorReporter.
         */
        void setErrorReporter(ResultListener errorReporter) {
            if (this.faceLayer != null) {
                this.faceLayer.setErrorReporter(errorReporter);
            }
        }

        public void applyAnimalVisionBundle(Bundle params) {
        }

        void onOrientationChanged() {
        }
    }

    /**
     * Has no methods; the view and the render thread only store the reference.
     */
    public interface FaceDetectListener {
    }

    /**
     * setAnimalVisionParams puts one of these into the bundle under the enum's simple class name.
     */
    public enum ChameleonOffsetType {
        CHAMELEON_FILTER_SET_OFFSET,
        CHAMELEON_FILTER_SET_OFFSET_DIFF
    }

    /**
     * Receives controller events. The controller instance outlives the view, so every target is
     * held weakly. readyCallbackRef and handlerRef stay null until their setters run, and the
     * methods check for that.
     */
    private static class WeakCameraCallback implements CameraController.CameraCallback {

        private WeakReference<CameraStateCallback> readyCallbackRef;
        private WeakReference<Handler> handlerRef;
        private WeakReference<CameraGLView> viewRef;
        private WeakReference<RenderThread> renderThreadRef;
        private WeakReference<CameraController> controllerRef;
        private WeakReference<Runnable> runnableRef;

        public WeakCameraCallback(CameraGLView view, RenderThread renderThread, CameraController controller, Runnable runnable) {
            this.viewRef = new WeakReference<>(view);
            this.renderThreadRef = new WeakReference<>(renderThread);
            this.controllerRef = new WeakReference<>(controller);
            this.runnableRef = new WeakReference<>(runnable);
        }

        public void setReadyCallbackRef(CameraStateCallback readyCallback) {
            this.readyCallbackRef = new WeakReference<>(readyCallback);
        }

        public void setHandlerRef(Handler handler) {
            this.handlerRef = new WeakReference<>(handler);
        }

        @Override
        public void onPreviewStarted(int width, int height, int rotation) {
            // Caps the saved width by the surface height. Example: screen width 1080 and preview
            // 1280x720 give 1080 * 1280 / 720 = 1920. With a surface height of 1800, fixedWidth is
            // 1800 * 1280 / 1920 = 1200; otherwise it stays at the preview width.
            int screenBasedWidth = TheApplication.getAppContext().getResources().getDisplayMetrics().widthPixels * width / height;
            int fixedWidth = this.renderThreadRef.get() != null && this.renderThreadRef.get().getSurfaceHeight() < screenBasedWidth
                    ? this.renderThreadRef.get().getSurfaceHeight() * width / screenBasedWidth : width;
            if (this.controllerRef.get() == null) {
                return;
            }
            List<Camera.Size> supportedVideoSizes = this.controllerRef.get().getParameters().getSupportedVideoSizes();
            int cameraType = 1;
            if (supportedVideoSizes != null) {
                boolean matched = false;
                for (int i = 0; i < supportedVideoSizes.size(); i++) {
                    if (width == supportedVideoSizes.get(i).width && height == supportedVideoSizes.get(i).height) {
                        matched = true;
                        break;
                    }
                }
                // Example: an unsupported 1440x1080 with supported 1280x960 and 640x480 picks
                // 1280x960, the widest size with the same 4:3 ratio, and fixedWidth becomes 1280.
                // If no size shares the ratio, the preview size is kept.
                if (!matched) {
                    // fall back to the widest supported size with the same aspect ratio
                    float ratio = (float) width / height;
                    int bestWidth = 0;
                    int bestHeight = 0;
                    for (int i = 0; i < supportedVideoSizes.size(); i++) {
                        if (ratio == (float) supportedVideoSizes.get(i).width / supportedVideoSizes.get(i).height
                                && supportedVideoSizes.get(i).width > bestWidth) {
                            bestWidth = supportedVideoSizes.get(i).width;
                            bestHeight = supportedVideoSizes.get(i).height;
                        }
                    }
                    if (bestWidth > 0) {
                        width = bestWidth;
                        fixedWidth = width;
                        height = bestHeight;
                    }
                }
            }
            if (this.viewRef.get() != null) {
                // Runs before setFilterGroupOrientation below, so setVideoSize still sees the
                // rotation from the previous start.
                this.viewRef.get().setVideoSize(width, height, fixedWidth, height);
            }
            // The global filter type follows the lens: the default type for the front camera, the
            // selected type for the back one, which also reports camera type 2.
            if (this.controllerRef.get().isFrontCamera()) {
                CameraConfig.filterType = CameraConfig.defaultType;
            } else {
                CameraConfig.filterType = CameraConfig.selectedType;
                cameraType = 2;
            }
            if ((this.renderThreadRef.get() != null) && (this.controllerRef.get() != null)) {
                this.renderThreadRef.get().setFilterGroupOrientation(rotation, this.controllerRef.get().isFrontCamera());
            }
            if ((this.readyCallbackRef != null) && (this.readyCallbackRef.get() != null)) {
                this.readyCallbackRef.get().onCameraReady();
            }

            ImageLibConfig.FileStorage.reportPreviewSize(width, height, cameraType);
        }

        @Override
        public void onCameraReleased() {
            // Cancels any pending focus reset, so it cannot run against a released camera.
            if ((this.handlerRef != null) && (this.handlerRef.get() != null)) {
                this.handlerRef.get().removeCallbacks(this.runnableRef.get());
            }
        }

        @Override
        public void onError(int errorCode) {
            // The error code is discarded, and the ready callback receives a bare IOException.
            if ((this.readyCallbackRef != null) && (this.readyCallbackRef.get() != null)) {
                this.readyCallbackRef.get().onError(new IOException());
            }
        }

        @Override
        public void onPreviewStopped() {
        }

        @Override
        public void onCameraOpened(boolean opened) {
        }
    }
}
