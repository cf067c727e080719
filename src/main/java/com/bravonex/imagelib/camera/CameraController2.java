/*
 * Wraps two camera preview back ends behind one API: a CameraGLView that does its own work, or a
 * CameraGLSurfaceView driven by a CameraGlRenderer and the CameraController singleton. attachView
 * picks the mode from the view's type. Most setters then forward to whichever of renderer or
 * cameraView is non-null. In the GL surface mode, a CameraCallbackAdapter registered on the
 * session picks preview and saved sizes when preview starts, writes them back through
 * setPreviewSize, sets the renderer rotation and signals readiness. Tap-to-focus maps view taps to
 * the camera's -1000..1000 area, and focusResetRunnable restores continuous focus 5 s after
 * autofocus finishes.
 */
package com.bravonex.imagelib.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;

import com.bravonex.baselib.ResultListener;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.video.VideoEncoder;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.face.BlingConfig;
import jp.co.cyberagent.android.gpuimage.face.FaceLiquify;
import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;

public class CameraController2 {
    private CameraGLView cameraView;
    private GLSurfaceView glSurfaceView;
    private CameraGlRenderer renderer;
    private CameraController session;
    private int previewWidth;
    private int previewHeight;
    private int videoWidth;
    private int videoHeight;
    /**
     * Only stored here; in CameraGLView mode setMirrored also sets the view's
     * skipNextSurfaceChange to the same value.
     */
    boolean mirrored = false;
    private CameraCallbackAdapter cameraCallback;
    /**
     * Set only in GL surface mode, where the same callback also goes to the renderer and the
     * adapter.
     */
    private CameraGLView.CameraStateCallback readyCallback;
    private Handler previewHandler;
    /**
     * Only written by setRecording and read by isRecording; no other member of this class consults
     * it.
     */
    private boolean recording;
    private boolean animalVisionMode = false;
    private PosterWowConfig posterWowConfig = null;
    private CameraGLView.InteractionCallback interactionCallback = null;
    /**
     * Watermark flag; the stored value reaches the renderer only through setWatermarkEnabled.
     */
    private boolean enabled = true;
    /**
     * 取消聚焦状态
     */
    private Runnable focusResetRunnable = new Runnable() {
        @Override
        public void run() {
            // Session is null until attachView receives a supported view type, so the reset is
            // skipped then.
            if (session != null) {
                session.resetContinuousFocus();
            }
        }
    };
    private BlingConfig blingConfig;

    /**
     * Only checks GLES support and leaves everything else null; every forwarding call is a no-op
     * until attachView succeeds.
     */
    public CameraController2(Context context) {
        if (!isGlesSupported(context)) {
            throw new IllegalStateException("OpenGL ES 2.0 is not supported on this phone.");
        }
    }

    public void setWatermarkEnabled(boolean enable) {
        this.enabled = enable;
        if(null != renderer) {
            renderer.setWatermarkEnabled(enabled);
        }
    }

    private boolean isGlesSupported(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x20000 means ES 2.0 or newer.
        return manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /**
     * A SurfaceView that is neither a CameraGLView nor a CameraGLSurfaceView leaves renderer,
     * cameraView and session null, and later calls then do nothing or return defaults.
     */
    public void attachView(SurfaceView view) {
        if (view instanceof CameraGLView) {
            this.cameraView = (CameraGLView) view;
            session = CameraController.getInstance();
        } else if (view instanceof CameraGLSurfaceView) {
            // The renderer starts with a plain GPUImageFilter and keeps this controller as a back
            // reference.
            renderer = new CameraGlRenderer(new GPUImageFilter(), this);
            glSurfaceView = (CameraGLSurfaceView) view;
            // The ES 2 context, the RGBA8888 config with a 16-bit depth buffer and no stencil, and
            // the holder format must be set before setRenderer, which starts the GL thread.
            glSurfaceView.setEGLContextClientVersion(2);
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            view.getHolder().setFormat(PixelFormat.RGBA_8888);
            glSurfaceView.setRenderer(renderer);
            // Frames are drawn only when requestRender is called, not continuously.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            session = CameraController.getInstance();
            session.setPreviewActive(true);
            // The adapter is installed on the shared session so onPreviewStarted can feed sizes
            // and rotation back to this controller and renderer.
            cameraCallback = new CameraCallbackAdapter(this, renderer, session, focusResetRunnable);
            session.setCallback(cameraCallback);
        }
    }

    public void requestRender() {
        if(null != glSurfaceView) {
            glSurfaceView.requestRender();
        }
    }

    public void resume() {
        if(null != glSurfaceView && null != renderer) {
            glSurfaceView.onResume();
            // Marks the filters dirty so the renderer rebuilds them for the resumed GL surface.
            renderer.markFilterDirty();
        } else if(null != cameraView) {
            cameraView.show();
        }
    }

    public void pause(boolean _keepActive) {
        if(null != glSurfaceView && null != renderer) {
            glSurfaceView.onPause();
            // renderer.release is queued to run on the GL thread through queueEvent rather than
            // being called on the caller's thread.
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.release();
                }
            });
        } else if(null != cameraView) {
            cameraView.hide(_keepActive);
        }
    }

    /**
     * Stores sizes in display orientation: when the renderer is null or rotated 90/270 the axes
     * are swapped, e.g. 1280x720 under ROTATION_90 gives previewWidth 720 and previewHeight 1280.
     */
    private void setPreviewSize(int _previewWidth, int _previewHeight, int _videoWidth, int _videoHeight) {
        if(null != renderer && (renderer.rotation == Rotation.NORMAL
                || renderer.rotation == Rotation.ROTATION_180)) {
            previewWidth = _previewWidth;
            previewHeight = _previewHeight;
            videoWidth = _videoWidth;
            videoHeight = _videoHeight;
        } else {
            previewWidth = _previewHeight;
            previewHeight = _previewWidth;
            videoWidth = _videoHeight;
            videoHeight = _videoWidth;
        }
    }

    /**
     * Returns the view's own result, or false when no view is attached.
     */
    public boolean updateLayoutSize(int previewWidth, int previewHeight, boolean isSelfiePortrait, int containerHeight,
                                   int containerWidth) {

        if(null != glSurfaceView) {
            CameraGLSurfaceView myglSurfaceView = (CameraGLSurfaceView) glSurfaceView;
            return myglSurfaceView.updateLayoutSize(previewWidth, previewHeight, isSelfiePortrait, containerHeight, containerWidth);
        } else if(null != cameraView) {
            return cameraView.adjustLayoutSize(previewWidth, previewHeight, isSelfiePortrait, containerHeight, containerWidth);
        }

        return false;
    }

    public void setMirrored(boolean _miror) {
        if(null != cameraView) {
            cameraView.skipNextSurfaceChange = _miror;
        }
        this.mirrored = _miror;
    }

    /**
     * In GL surface mode cameraCallback is never null here, because attachView creates it in the
     * same branch as the renderer.
     */
    public void setReadyCallback(CameraGLView.CameraStateCallback callback) {
        if(null != renderer) {
            renderer.setCaptureListener(callback);
            cameraCallback.setReadyCallback(callback);
            readyCallback = callback;
        }

        if(null != cameraView) {
            cameraView.setReadyCallback(callback);
        }
    }

    /**
     * In GL surface mode the handler is also what focusAt uses to post and cancel
     * focusResetRunnable, so it must be set before any tap-to-focus.
     */
    public void setPreviewHandler(Handler handler) {
        if(null != renderer) {
            previewHandler = handler;
            cameraCallback.setPreviewHandler(handler);
            renderer.setHandler(handler);
        }
        
        if(null != cameraView) {
            cameraView.setCameraPreviewHandler(handler);
        }
    }

    public void setFilter(IFilterInfo _filterInfo, int _adjustPercent) {
        if(null != renderer) {
            renderer.setFilter(_filterInfo, _adjustPercent);
        }

        if(null != cameraView) {
            cameraView.setFilter(_filterInfo, _adjustPercent);
        }
    }

    /**
     * The renderer receives the float percent through setFilterBlend, and the CameraGLView through
     * setFilterParam.
     */
    public void setFilterBlend(FilterEffectMapper.EffectType effect, float adjustPercent) {
        if (null != renderer) {
            renderer.setFilterBlend(effect, adjustPercent);
        }

        if(null != cameraView) {
            cameraView.setFilterParam(effect, adjustPercent);
        }
    }

    public void setRecording(boolean on) {
        this.recording = on;
    }

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * The renderer receives the value through queueBeautyLevel, and the CameraGLView through
     * setFilterIntensity.
     */
    public void setBeautyLevel(int percent) {
        if(null != renderer) {
            renderer.queueBeautyLevel(percent);
        }

        if(null != cameraView) {
            cameraView.setFilterIntensity(percent);
        }
    }

    public void setStickerEnabled(boolean enabled, int count) {
        if(null != renderer) {
            renderer.queueSticker(enabled, count);
        }

        if(null != cameraView) {
            cameraView.setSticker(enabled, count);
        }
    }

    public void setDraw2dEnabled(boolean _2dOn) {
        if(null != renderer) {
            renderer.queueDraw2dEnabled(_2dOn);
        }

        if(null != cameraView) {
            cameraView.setDraw2dSticker(_2dOn);
        }
    }

    public void setDarkCornerEnabled(boolean _darkCornerOn) {
        if(null != renderer) {
            renderer.queueDarkCorner(_darkCornerOn);
        }

        if (null != cameraView) {
            cameraView.setDarkCorner(_darkCornerOn);
        }
    }

    public void setFaceShaping(int type) {
        if (null != renderer) {
            renderer.queueFaceShaping(type);
        }

        if (null != cameraView) {
            cameraView.setFaceShaping(type);
        }
    }

    public void setBigEye(float scale) {
        if (null != renderer) {
            renderer.queueBigEyeScale(scale);
        }

        if (null != cameraView) {
            cameraView.setBigEyeScale(scale);
        }
    }

    public void setThinFace(float scale) {
        if (null != renderer) {
            renderer.queueThinFaceScale(scale);
        }

        if (null != cameraView) {
            cameraView.setThinFaceScale(scale);
        }
    }

    public void setFaceLiquify(List<FaceLiquify> list) {
        if (null != renderer) {
            renderer.queueFaceLiquifyList(list);
        }

        if (null != cameraView) {
            cameraView.setFaceLiquifyEffect(list);
        }
    }

    public void setAnimalVisionChameleon(CameraGLView.ChameleonOffsetType offsetType,
                                         float leftOffsetX, float leftOffsetY,
                                         float rightOffsetX, float rightOffsetY) {
        if (null != renderer) {
            // The renderer gets the values packed in a Bundle keyed by the enum's simple class
            // name and fixed string keys, so the reader of that bundle must use the same keys.
            Bundle bundle = new Bundle();
            bundle.putSerializable(CameraGLView.ChameleonOffsetType.class.getSimpleName(), offsetType);
            bundle.putFloat("animal_vision_chameleon_left_x", leftOffsetX);
            bundle.putFloat("animal_vision_chameleon_left_y", leftOffsetY);
            bundle.putFloat("animal_vision_chameleon_right_x", rightOffsetX);
            bundle.putFloat("animal_vision_chameleon_right_y", rightOffsetY);
            renderer.queueBundle(bundle);
        }

        if (null != cameraView) {
            cameraView.setAnimalVisionParams(offsetType,
                    leftOffsetX, leftOffsetY,
                    rightOffsetX, rightOffsetY);
        }
    }

    public void setBrightness(int progress) {
        if (null != renderer) {
            renderer.queueBrightness(progress);
        }

        if (null != cameraView) {
            cameraView.setBrightness(progress);
        }
    }

    /**
     * In GL surface mode the torch state is restored on the session before the renderer is asked
     * to end.
     */
    public void release() {
        if(null != renderer) {
            if(null != session) {
                session.restoreTorch();
            }
            renderer.requestEnd();
        }
        
        if(null != cameraView) {
            cameraView.takePicture();
        }
    }

    public void setVideoEncoder(VideoEncoder _encoder) {
        if(null != renderer) {
            renderer.setVideoEncoder(_encoder);
        }
        
        if(null != cameraView) {
            cameraView.setVideoEncoder(_encoder);
        }
    }

    /**
     * Only GL surface mode can record through a TextureMovieEncoder; in CameraGLView mode this
     * does nothing.
     */
    public void startRecording(final TextureMovieEncoder encoder, final File mFile) {
        if(null != renderer) {
            renderer.startRecording(encoder, mFile);
        }
    }

    /**
     * Outside CameraGLView mode, this returns 0 until the adapter's first onPreviewStarted has
     * called setPreviewSize.
     */
    public int getVideoWidth() {
        if(null != cameraView) {
            return cameraView.getVideoSaveWidth();
        }
        return videoWidth;
    }

    public int getVideoHeight() {
        if(null != cameraView) {
            return cameraView.getVideoSavedHeight();
        }
        return videoHeight;
    }

    /**
     * Set only by setPreviewSize, so it stays 0 in CameraGLView mode and before preview starts.
     */
    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * In GL surface mode a null face config falls through to the cameraView check, which is also
     * absent there, so the result is false.
     */
    public boolean isFaceDetected() {
        if(null != renderer && null != renderer.getFaceConfig()) {
             return renderer.getFaceConfig().hasFace();
        }

        if (null != cameraView) {
            return cameraView.isFaceDetected();
        }

        return false;
    }

    public IFilterInfo getFilterInfo() {
        if(null != renderer) {
            return this.renderer.getFilterInfo();
        }

        if (null != cameraView) {
            return cameraView.getCurrentFilterInfo();
        }

        return null;
    }

    public FilterGroupInfo getFilterGroupInfo() {
        if (null != renderer) {
            return this.renderer.getFilterGroupInfo();
        }

        if (null != cameraView) {
            return cameraView.getCurrentFilterGroupInfo();
        }

        return null;
    }

    public void setStickerId(int _stickerId) {
        if(null != cameraView) {
            cameraView.setStickerId(_stickerId);
        }
    }

    /**
     * Runs a full pause with _keepActive false and then a resume, so the GL surface mode releases
     * and rebuilds the renderer's filters.
     */
    public void restart() {
        pause(false);
        resume();
    }

    /**
     * Receives session events in GL surface mode. Its references are held weakly so the session
     * singleton, which keeps this adapter, does not keep the controller, renderer or handler
     * reachable.
     */
    static class CameraCallbackAdapter implements CameraController.CameraCallback {
        private WeakReference<CameraController2> controller;
        /**
         * This field and previewHandler stay null until their setters run, hence the double null
         * checks below.
         */
        private WeakReference<CameraGLView.CameraStateCallback> readyCallback;
        private WeakReference<CameraGlRenderer> renderer;
        private WeakReference<CameraController> session;
        private WeakReference<Handler> previewHandler;
        private WeakReference<Runnable> resetRunnable;

        public CameraCallbackAdapter(CameraController2 _controller,
                                     CameraGlRenderer _renderer,
                                     CameraController _session,
                                     Runnable _resetRunnable) {
            this.controller = new WeakReference<CameraController2>(_controller);
            this.renderer = new WeakReference<CameraGlRenderer>(_renderer);
            this.session = new WeakReference<CameraController>(_session);
            this.resetRunnable = new WeakReference<Runnable>(_resetRunnable);
        }

        public void setReadyCallback(CameraGLView.CameraStateCallback _callback) {
            this.readyCallback = new WeakReference<CameraGLView.CameraStateCallback>(_callback);
        }

        public void setPreviewHandler(Handler _previewHandler) {
            this.previewHandler = new WeakReference<Handler>(_previewHandler);
        }

        @Override
        public void onPreviewStarted(int selectedPreviewWidth, int selectedPreviewHeight, final int rotation) {
            int supposeSelectSavedWidth = TheApplication.getAppContext().getResources().getDisplayMetrics().widthPixels
                    * selectedPreviewWidth / selectedPreviewHeight;

            //camera destroy
            if (this.session.get() == null) {
                // Stops without touching sizes, rotation or callbacks once the session has been
                // collected.
                return;
            }

            int selectSavedWidth = selectedPreviewWidth;
            int selectSavedHeight = selectedPreviewHeight;
            // Overwritten below: 1 for the front camera, 2 for the back one.
            int selectSavedPId = 1;
            // Only the saved width is scaled to the view height, e.g. a view height of 1600 with
            // the numbers above gives 1600*1920/1920 = 1600; the saved height stays the preview
            // height.
            if (this.renderer.get() != null && this.renderer.get().getViewHeight() < supposeSelectSavedWidth) {
                selectSavedWidth = this.renderer.get().getViewHeight() * selectedPreviewWidth / supposeSelectSavedWidth;
            }

            boolean sameSize = false;
            // getSupportedVideoSizes returns null when the camera has no separate video sizes, and
            // then the sizes chosen so far are kept.
            List<Camera.Size> listCameraSizes = this.session.get().getParameters().getSupportedVideoSizes();
            if(null != listCameraSizes) {
                for (int i = 0; i < listCameraSizes.size(); i++) {
                    if((selectedPreviewWidth == listCameraSizes.get(i).width) && (selectedPreviewHeight == listCameraSizes.get(i).height)) {
                        sameSize = true;
                        break;
                    }
                }

                // With no exact match, the widest supported video size of exactly the same float
                // aspect is taken, e.g. 1440x1080 (1.333) picks 1280x960 over 640x480. It replaces
                // both the preview and saved sizes and discards the height-based scaling.
                if (!sameSize) { //没有相同分辨率
                    float selectedRatio = selectedPreviewWidth * 1.0f / selectedPreviewHeight;
                    int largestWidth = 0;
                    int largestHeight = 0;
                    for (int j = 0; j < listCameraSizes.size(); j++) {
                        if (selectedRatio == (listCameraSizes.get(j).width * 1.0f / listCameraSizes.get(j).height)
                                && listCameraSizes.get(j).width > largestWidth) {
                            largestWidth = listCameraSizes.get(j).width;
                            largestHeight = listCameraSizes.get(j).height;
                        }
                    }
                    if (largestWidth > 0) { //找到了最大分辨率
                        selectSavedWidth = largestWidth;
                        selectSavedHeight = largestHeight;
                        selectedPreviewWidth = selectSavedWidth;
                        selectedPreviewHeight = selectSavedHeight;
                    }
                }
            }

            // The controller swaps width and height here according to the renderer's current
            // rotation.
            if(null != this.controller.get()) {
                this.controller.get().setPreviewSize(selectedPreviewWidth, selectedPreviewHeight,
                        selectSavedWidth, selectSavedHeight);
            }

            // The front camera uses CameraConfig.defaultType and id 1, the back camera
            // selectedType and id 2; the id goes to savePreviewSize.
            if(this.session.get().isFrontCamera()) {
                CameraConfig.filterType = CameraConfig.defaultType;
                selectSavedPId = 1;
            } else {
                CameraConfig.filterType = CameraConfig.selectedType;
                selectSavedPId = 2;
            }

            if(null != this.renderer.get() && null != this.session.get()) {
                // Rotation is applied after the sizes are stored, and before readiness is
                // announced.
                this.renderer.get().setRotation(rotation, session.get().isFrontCamera());
            }

            if(null != this.readyCallback && null != this.readyCallback.get()) {
                this.readyCallback.get().onCameraReady();
            }

            // Persists the preview size, possibly replaced by the matched video size, not the
            // saved width and height.
            ImageLibConfig.FileStorage.savePreviewSize(selectedPreviewWidth, selectedPreviewHeight, selectSavedPId);

        }

        @Override
        public void onPreviewStopped() {

        }

        @Override
        public void onCameraOpened(boolean success) {

        }

        @Override
        public void onCameraReleased() {
            // Cancels a pending focus reset so it cannot run against a camera that has been
            // released.
            if(null != this.previewHandler && null != this.previewHandler.get() && null != this.resetRunnable && null != this.resetRunnable.get()) {
                this.previewHandler.get().removeCallbacks(this.resetRunnable.get());
            }
        }

        @Override
        public void onError(int error) {
            if(null != this.readyCallback && null != this.readyCallback.get()) {
                // Every error code is reported as a plain IOException; the numeric code is not
                // passed on.
                this.readyCallback.get().onError(new IOException());
            }
        }
    }

    /**
     * Capability queries all answer false when no session is attached.
     */
    public boolean hasMultipleCameras() {
        return (null != session && session.hasMultipleCameras());
    }

    public boolean isFlashAvailable() {
        return (null != session && session.isFlashAvailable());
    }

    public boolean hasBackCamera() {
        return (null != session && session.hasBackCamera());
    }

    /**
     * Always false, independent of the session's isZoomSupported.
     */
    public boolean supportsZoom() {
        return false;
    }

    public boolean isFrontCamera() {
        return (null != session && session.isFrontCamera());
    }

    public boolean isZoomSupported() {
        return (null != session && session.isZoomSupported());
    }

    public void setZoom(int zoomIndex) {
        if(null != session) {
            session.setZoom(zoomIndex);
        }
    }

    /**
     * Returns 1 without a session, as getZoomIndex does.
     */
    public int getMaxZoom() {
        if(null != session) {
            return session.getMaxZoom();
        }

        return 1;
    }

    public int getZoomIndex() {
        if(null != session) {
            return session.getZoomIndex();
        }

        return 1;
    }

    public void setTorch(boolean on) {
        if(null != session) {
            session.setTorch(on);
        }
    }

    public void cancelAutoFocus() {
        if(null != session) {
            session.cancelAutoFocus();
        }
    }

    /**
     * Stored locally too so isAnimalVisionMode can answer in GL surface mode; the getter prefers
     * the CameraGLView's own state when one exists.
     */
    public void setAnimalVisionMode(boolean isAnimal) {
        if (null != cameraView) {
            cameraView.setAnimalVisionMode(isAnimal);
        }
        this.animalVisionMode = isAnimal;
    }

    public void setPosterWowConfig(PosterWowConfig config) {
        if (null != cameraView) {
            cameraView.setPosterWowConfig(config);
        }
        this.posterWowConfig = config;
    }

    public PosterWowConfig getPosterWowConfig() {
        return this.posterWowConfig;
    }

    public boolean hasPosterWowConfig() {
        return posterWowConfig != null;
    }

    /**
     * The local copy is what getInteractionCallback returns when there is no CameraGLView.
     */
    public void setInteractionCallback(CameraGLView.InteractionCallback interactionCallback) {
        if (null != cameraView) {
            cameraView.setInteractionCallback(interactionCallback);
        }
        this.interactionCallback = interactionCallback;
    }

    public CameraGLView.InteractionCallback getInteractionCallback() {
        if (null != cameraView) {
          return cameraView.getInteractionCallback();
        } else {
            return interactionCallback;
        }
    }

    public boolean isAnimalVisionMode() {
        if (null != cameraView) {
            return cameraView.isAnimalVisionMode();
        } else {
            return this.animalVisionMode;
        }
    }

    /**
     * In GL surface mode this needs a non-null session and previewHandler, and the glSurfaceView
     * size for the mapping.
     */
    public void focusAt(float x, float y) {
        if(null != this.cameraView) {
            this.cameraView.focusAt(x, y);
        } else {
            Rect focusRect = computeFocusRect(x, y);
            // Focus and metering areas are computed from the same tap and are equal.
            final Rect meteringRect = computeFocusRect(x, y);
            session.focusAt(focusRect, meteringRect, new CameraController.AutoFocusListener() {
                @Override
                public void onFocusStart() {
                    // Removing a pending reset first keeps an earlier tap's 5 s timer from undoing
                    // this focus.
                    previewHandler.removeCallbacks(focusResetRunnable);
                }

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Continuous focus is restored 5000 ms after autofocus reports, whether it
                    // succeeded or not.
                    previewHandler.postDelayed(focusResetRunnable, 5000);
                }
            });
        }
    }

    /**
     * Maps a view tap to a 200x200 area in the camera's -1000..1000 space: view y becomes camera
     * x, and view x becomes negated camera y. For a 1080x1920 view, a tap at (270, 480) gives a
     * center of (-500, 500) and Rect(-600, 400, -400, 600) for the back camera.
     */
    private Rect computeFocusRect(float x, float y) {
        // Compute the center of the focus rect
        int targetFocusCenterX = Float.valueOf(((y/(float)this.glSurfaceView.getHeight()) * 2000f) - 1000f).intValue();
        int targetFocusCenterY = Float.valueOf(0 - (((x/(float)this.glSurfaceView.getWidth()) * 2000f) - 1000f)).intValue();
        // The front camera also negates x, so the same tap centers at (500, 500) and gives
        // Rect(400, 400, 600, 600).
        if(this.isFrontCamera()) {
            targetFocusCenterX = Float.valueOf(0 - (((y/(float)this.glSurfaceView.getHeight()) * 2000f) - 1000f)).intValue();
        }

        int targetFocusTopX, targetFocusTopY;
        int width = 200;
        int height = 200;

        targetFocusTopX = clampFocusCoord(targetFocusCenterX, width);
        targetFocusTopY = clampFocusCoord(targetFocusCenterY, height);

        return new Rect(targetFocusTopX, targetFocusTopY, targetFocusTopX + width, targetFocusTopY + height);
    }

    // Keeps the focus area inside the camera's [-1000, 1000] coordinate range
    private int clampFocusCoord(int center, int axisSize) {
        int clamp;
        // Examples with size 200: center 300 gives 200; center 950 gives 800, spanning 800..1000;
        // center -950 gives -900, spanning -900..-700.
        if (Math.abs(center) + (axisSize / 2) > 1000) {
            if (center > 0) {
                clamp = 1000 - axisSize;
            } else {
                clamp = -1000 + (axisSize / 2);
            }
        } else {
            clamp = center - (axisSize / 2);
        }
        return clamp;
    }

    /**
     * Only one target is set: the renderer takes precedence, and the cameraView is used only when
     * there is no renderer.
     */
    public void setErrorReporter(ResultListener r) {
        if(null != this.renderer) {
            this.renderer.setErrorReporter(r);
        } else if (null != cameraView) {
            cameraView.setErrorReporter(r);
        }
    }

    /**
     * Stored in either mode, so hasBlingConfig reflects it, but only the renderer is given the
     * config.
     */
    public void setBlingConfig(BlingConfig config) {
        this.blingConfig = config;

        if(null != this.renderer) {
            renderer.setBlingConfig(config);
        }
    }

    public boolean hasBlingConfig() {
        return blingConfig != null;
    }

    public void setDebugLogging(boolean _debugLogging) {

    }

    public void setTracing(boolean _tracing) {

    }

    /**
     * Only GL surface mode resets the renderer's face flags; without a renderer this does nothing.
     */
    public void stop() {
        if(null != renderer) {
            this.renderer.resetFaceFlags();
        }
    }
}
