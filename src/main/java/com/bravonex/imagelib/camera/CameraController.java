/*
 * Singleton that drives one android.hardware.Camera: choosing the front or back device, picking a
 * preview size and frame rate, setting orientation, focus, zoom and torch, and reporting each
 * stage through CameraCallback. The lifecycle calls run on the caller's thread under a shared lock
 * and pass two gates: previewActive must be true, and PreviewStateMachine must allow the move,
 * starting released and allowing release to open, open to start or release, start to stop, and
 * stop to start or release. The setters share the opened camera and a cached Camera.Parameters
 * object, which they mutate and push back with setParameters.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.AppPrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraController {
    /**
     * 0 means not yet resolved; getCameraType fills it from preferences. Type 1 selects the
     * 1280x720 preview, any other value the 640x480 or 1440x1080 one.
     */
    private int cameraType = 0;
    private static CameraController instance;
    private Camera camera;
    private int viewWidth;
    private int viewHeight;
    /**
     * Read once when the camera opens; zoom, torch and configureParameters modify this object and
     * apply it, so a camera must have been opened before those calls.
     */
    private Camera.Parameters parameters;
    /**
     * Focus mode chosen by configureParameters, or empty when none matched; resetContinuousFocus
     * restores it after a tap focus.
     */
    private String focusMode;
    private SurfaceTexture surfaceTexture = null;

    private List<Camera.Size> previewSizes;
    private int displayRotation;
    /**
     * Mounting angle of the selected sensor in degrees, from CameraInfo.orientation; combined with
     * the display rotation in computeDisplayRotation.
     */
    private int sensorOrientation;

    /**
     * Last requested torch state, recorded even when CameraConfig.torchAllowed keeps the torch
     * off; restoreTorch reads it.
     */
    private boolean flashOn;
    private boolean zoomSupported;
    private int maxZoom;
    private int zoomIndex;
    private boolean hasMultipleCameras;
    private String gpuModel;
    private int cameraId;
    private boolean isFrontCamera;
    private Camera.Size lastPreviewSize;

    private CameraCallback callback = null;

    /**
     * Gate for every lifecycle call; while false they return without doing anything.
     */
    private boolean previewActive = false;
    private Camera.PreviewCallback previewCallback;

    /**
     * Serializes the lifecycle methods and hasCameraFacing, so a state check and the action it
     * permits happen together.
     */
    private Object lock = new Object();
    /**
     * Holds the current lifecycle state, which starts as released.
     */
    private PreviewStateMachine stateMachine = new PreviewStateMachine();

    private CameraController() {
    }

    /**
     * Creates the single controller on first use, checking again under the class lock so
     * concurrent first calls still create only one instance.
     */
    public static CameraController getInstance() {
        if (instance == null) {
            synchronized (CameraController.class) {
                if (instance == null) {
                    instance = new CameraController();
                }
            }
        }
        return instance;
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    public void setPreviewActive(boolean previewActive) {
        // Takes effect only while the camera is released, so the gate cannot change in the middle
        // of an open or a preview; calls in any other state are ignored.
        if (stateMachine.state != PreviewStateMachine.releaseCamera) {
            return;
        }
        this.previewActive = previewActive;
    }

    public int getCameraType() {
        // Resolved once and cached: a stored ratio of -1 means none was saved, and then API level
        // 22 or lower gets type 2 and newer devices get type 1.
        if (this.cameraType == 0) {
            this.cameraType = AppPreferences.getInstance().getCameraPreviewRatio();
            if (this.cameraType == -1) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    this.cameraType = 2;
                } else {
                    this.cameraType = 1;
                }
            }
        }
        return this.cameraType;
    }

    /**
     * Persists the choice so later sessions read it back in getCameraType.
     */
    public void setCameraType(int type) {
        this.cameraType = type;
        AppPreferences.getInstance().setCameraPreviewRatio(type);
    }

    /**
     * Opens the camera on the calling thread. On failure the state stays released so a later call
     * can retry, and the callback receives error code 2, which requires setCallback to have been
     * called first.
     */
    public void openCameraAsync(boolean isFront) {
        synchronized (lock) {
            if (!previewActive) {
                return;
            }
            if (!stateMachine.checkStateTransition(PreviewStateMachine.openCamera)) {
                return;
            }
            try {
                openCamera(isFront);
            } catch (Exception e) {
                callback.onError(2);
                return;
            }
            // The state advances only after openCamera returned normally.
            stateMachine.state = PreviewStateMachine.openCamera;
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    /**
     * The texture and frame callback are stored before the gates, so they are kept even when the
     * transition is refused. The state moves to started even if startPreviewInternal throws; the
     * exception is only logged.
     */
    public void startPreviewAsync(SurfaceTexture st, int width, int height, Camera.PreviewCallback callback) {
        if (st == null) return;
        surfaceTexture = st;
        previewCallback = callback;

        synchronized (lock) {
            if (!previewActive) {
                return;
            }
            if (!stateMachine.checkStateTransition(PreviewStateMachine.startPreview)) {
                return;
            }
            try {
                startPreviewInternal(width, height);
            } catch (Exception e) {
                Log.d("OGL", "error handleStartPreview:" + e.getMessage());
                e.printStackTrace();
            }
            stateMachine.state = PreviewStateMachine.startPreview;
        }
    }

    /**
     * Clears the texture and frame callback before the gates, so a later start binds only a
     * texture passed to it. Exceptions from stopping are swallowed and the state still moves to
     * stopped.
     */
    public void stopPreviewAsync() {
        surfaceTexture = null;
        previewCallback = null;

        synchronized (lock) {
            if (!previewActive) {
                return;
            }
            if (!stateMachine.checkStateTransition(PreviewStateMachine.stopPreview)) {
                return;
            }
            try {
                stopPreviewInternal();
            } catch (Exception ignore) {
            }
            stateMachine.state = PreviewStateMachine.stopPreview;
        }
    }

    /**
     * Releases the camera and returns the state to released, the only state in which previewActive
     * can change and openCameraAsync is allowed again.
     */
    public void releaseCameraAsync() {
        synchronized (lock) {
            if (!previewActive) {
                return;
            }
            if (!stateMachine.checkStateTransition(PreviewStateMachine.releaseCamera)) {
                return;
            }
            try {
                releaseInternal();
            } catch (Exception ignore) {
            }
            stateMachine.state = PreviewStateMachine.releaseCamera;
        }
    }

    public boolean hasMultipleCameras() {
        return hasMultipleCameras;
    }

    /**
     * True when any supported flash mode name contains "on"; a null list or a runtime failure,
     * such as when no camera is open, gives false.
     */
    public boolean isFlashAvailable() {
        try {
            List<String> modes = camera.getParameters().getSupportedFlashModes();
            if (modes == null) return false;
            for (String mode : modes) {
                if (mode.contains("on")) {
                    return true;
                }
            }
        } catch (RuntimeException ignore) {
        }
        return false;
    }

    public boolean hasFrontCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Compares the facing of the currently selected cameraId with the requested one, so it answers
     * whether the active camera faces that way rather than whether such a camera exists; an id of
     * -1 or a lookup failure gives false.
     */
    private boolean hasCameraFacing(int facing) {
        synchronized (lock) {
            if (cameraId == -1) {
                return false;
            }
            int activeFacing;
            try {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                activeFacing = cameraInfo.facing;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return activeFacing == facing;
        }
    }

    public boolean hasBackCamera() {
        return hasCameraFacingFeature(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Unlike hasFrontCamera this searches every camera; before Gingerbread only the back direction
     * can be answered, from the system camera feature.
     */
    private boolean hasCameraFacingFeature(int facing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return findCameraId(facing) != -1;
        }
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return hasCameraFeature();
        }
        return false;
    }

    /**
     * Returns the first camera index with the given facing, or -1 when there is none.
     */
    private int findCameraId(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }

    /**
     * Recomputes zoomSupported from the cached parameters: true only when zoom is supported and
     * the maximum zoom step is above 0. Also refreshes maxZoom on the way.
     */
    private void checkZoomSupport() {
        zoomSupported = false;
        if (camera == null) {
            return;
        }
        try {
            queryMaxZoom();
            if (!parameters.isZoomSupported()) {
                return;
            }
            if (parameters.getMaxZoom() <= 0) {
                return;
            }
            zoomSupported = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void queryMaxZoom() {
        if (camera == null) {
            maxZoom = 1;
        }
        try {
            maxZoom = parameters.getMaxZoom();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    /**
     * Clamps the requested step into 0..maxZoom before applying it: with maxZoom 30, a request of
     * 45 becomes 30 and -3 becomes 0. zoomIndex keeps the clamped value even if setParameters then
     * fails.
     */
    public void setZoom(int zoom) {
        if (camera == null) {
            return;
        }
        try {
            zoomIndex = zoom;
            if (zoom > this.maxZoom) {
                zoomIndex = maxZoom;
            }
            if (zoomIndex < 0) {
                zoomIndex = 0;
            }
            parameters.setZoom(zoomIndex);
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * Does nothing while the active camera faces front. The torch is turned on only when both
     * isTorch and CameraConfig.torchAllowed are true; every other case sets flash off, while
     * flashOn records isTorch either way.
     */
    public void setTorch(boolean isTorch) {
        if (camera == null) {
            return;
        }
        if (hasFrontCamera()) {
            return;
        }
        try {
            parameters.getSupportedFlashModes();
            if (isTorch) {
                flashOn = true;
            } else {
                flashOn = false;
            }

            if (CameraConfig.torchAllowed && isTorch) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelAutoFocus() {
        if (camera == null) {
            return;
        }
        try {
            camera.cancelAutoFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any running focus, then places a single weight-1 area from each rect on a fresh
     * Parameters copy; the rects use the Camera.Area coordinate space of -1000 to 1000. When
     * neither focus nor metering areas are supported, no focus is triggered and the listener is
     * never called.
     */
    public void focusAt(Rect focusRect, Rect meteringRect, AutoFocusListener listener) {
        if (camera == null) {
            return;
        }
        cancelAutoFocus();
        Camera.Parameters params = getParameters();
        if (params == null) {
            return;
        }
        // Each area kind is set only when the device reports room for at least one area of that
        // kind.
        boolean supportedFocusAreas = params.getMaxNumFocusAreas() > 0;
        boolean supportedMeteringAreas = params.getMaxNumMeteringAreas() > 0;
        String prevFocusMode = null;
        if (supportedFocusAreas) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            Camera.Area focusArea = new Camera.Area(focusRect, 1);
            focusAreas.add(focusArea);
            try {
                params.setFocusAreas(focusAreas);
            } catch (IllegalArgumentException e) {
                AppLog.verbose("Failed to set focus: " + e.getMessage());
            }
            // Focus areas switch the mode to auto, the mode in which autoFocus runs a single scan;
            // the earlier mode is kept for the completion callback.
            prevFocusMode = params.getFocusMode();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        if (supportedMeteringAreas) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            Camera.Area area = new Camera.Area(meteringRect, 1);
            meteringAreas.add(area);
            try {
                params.setMeteringAreas(meteringAreas);
            } catch (Exception e) {
                AppLog.error("[setFocus] Failed to set metering arear");
            }
        }
        try {
            camera.setParameters(params);
            if (supportedFocusAreas || supportedMeteringAreas) {
                // listener is required whenever any area is supported; onAutoFocus is called from
                // the camera callback.
                listener.onFocusStart();
                String previousMode = prevFocusMode;
                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera mCamera) {
                        try {
                            Camera.Parameters parameters = mCamera.getParameters();
                            if (!TextUtils.isEmpty(previousMode)) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            }
                            mCamera.setParameters(parameters);
                        } catch (Exception e) {
                            AppLog.error("Failed to set parameter!", e);
                        }
                        if (listener != null) {
                            listener.onAutoFocus(success, mCamera);
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppLog.error("Failed to setFocus!", e);
        }
    }

    /**
     * Undoes a tap focus: restores focusMode only when configureParameters picked a continuous
     * mode, and clears metering areas by passing null so the device uses its default. Parameters
     * are written only when one of these changed.
     */
    public void resetContinuousFocus() {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = getParameters();
        if (params == null) {
            return;
        }
        boolean updated = false;
        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode)) {
            params.setFocusMode(focusMode);
            updated = true;
        }
        boolean supportedMeteringAreas = params.getMaxNumMeteringAreas() > 0;
        if (supportedMeteringAreas) {
            params.setMeteringAreas(null);
            updated = true;
        }
        if (updated) {
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                AppLog.error("[setContinuousFocusIfNeed][Focus] Failed to set parameter!", e);
            }
        }
    }

    /**
     * Re-applies torch mode on the cached parameters when the last setTorch request was on.
     */
    public void restoreTorch() {
        if (camera == null) {
            return;
        }
        if (flashOn) {
            try {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public boolean hasCameraFeature() {
        PackageManager pm = TheApplication.getApplication().getPackageManager();
        return pm.hasSystemFeature("android.hardware.camera");
    }

    /**
     * Picks the first camera whose facing matches isFront and records its id, facing and sensor
     * angle; when none matches, camera 0 is used and treated as back-facing. It then opens the
     * camera, caches its preview sizes, frame rates and a Parameters object for the setters, and
     * reports onCameraOpened with whether the system camera feature exists. Camera.open failures
     * propagate to openCameraAsync.
     */
    private void openCamera(boolean isFront) {
        Context context = TheApplication.getApplication().getApplicationContext();
        boolean hasCameraFeature = context.getPackageManager().hasSystemFeature("android.hardware.camera");

        // Select camera (back or front)
        cameraId = -1;
        int count = Camera.getNumberOfCameras();
        // hasMultipleCameras is only ever set to true here.
        if(count > 1) {
            hasMultipleCameras = true;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int camId = 0; camId < Camera.getNumberOfCameras(); camId++) {
            Camera.getCameraInfo(camId, cameraInfo);
            if (isFront) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = camId;
                    isFrontCamera = true;
                    sensorOrientation = cameraInfo.orientation;
                    break;
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = camId;
                    isFrontCamera = false;
                    sensorOrientation = cameraInfo.orientation;
                    break;
                }
            }
        }

        if(cameraId == -1) {
            cameraId = 0;
            Camera.getCameraInfo(0, cameraInfo);
            sensorOrientation = cameraInfo.orientation;
            isFrontCamera = false;
        }


        camera = Camera.open(cameraId);
        previewSizes = camera.getParameters().getSupportedPreviewSizes();
        previewFrameRates = camera.getParameters().getSupportedPreviewFrameRates();
        parameters = camera.getParameters();

        applyDefaults();
        if (callback != null) {
            callback.onCameraOpened(hasCameraFeature);
        }
    }

    /**
     * The preview size comes from findPreviewSize when both requested dimensions are positive,
     * else from lastPreviewSize, else from getPreviewWidth and getPreviewHeight. Parameters are
     * configured before the texture is bound and the preview started. An IOException from binding
     * reports error code 1; success reports the size and the rotation passed to
     * setDisplayOrientation.
     */
    private void startPreviewInternal(int requestedWidth, int requestedHeight) {
        int width;
        int height;

        if (requestedWidth > 0 && requestedHeight > 0) {
            Camera.Size selectedSize = findPreviewSize(requestedWidth, requestedHeight);
            if (selectedSize != null) {
                width = selectedSize.width;
                height = selectedSize.height;
            } else {
                width = this.getPreviewWidth();
                height = this.getPreviewHeight();
            }
        } else if (this.lastPreviewSize != null) {
            width = this.lastPreviewSize.width;
            height = this.lastPreviewSize.height;
        } else {
            width = this.getPreviewWidth();
            height = this.getPreviewHeight();
        }
        int rotation = this.computeDisplayRotation();
        this.configureParameters(width, height, rotation);

        boolean error = false;
        try {
            this.bindPreviewTexture(width, height);
            this.camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }
        if (error) {
            if (this.callback != null) {
                this.callback.onError(1);
            }
        } else if (this.callback != null) {
            this.callback.onPreviewStarted(width, height, rotation);
        }
    }

    private void stopPreviewInternal() {
        // The frame callback is detached before stopping so no further frames are delivered to it.
        this.camera.setPreviewCallback(null);
        this.camera.stopPreview();
        if (this.callback != null) {
            this.callback.onPreviewStopped();
        }
    }

    private void releaseInternal() {
        if (this.camera != null) {
            // camera is set to null so the setters' null checks make them do nothing after
            // release.
            this.camera.release();
            this.camera = null;
        }
        if (this.callback != null) {
            this.callback.onCameraReleased();
        }
    }

    /**
     * Sorts the cached sizes in place by width then height, then keeps the size whose aspect ratio
     * is closest to width/height. A strictly closer ratio always replaces the choice; an equally
     * close one replaces it only if its width or height fits the limits, so among ties the largest
     * fitting size wins. Example: target 1280x720 with 640x480, 1280x720 and 1920x1080 supported
     * gives 1280x720, because 1920x1080 ties on ratio but fits neither limit.
     */
    public Camera.Size findPreviewSize(int width, int height) {
        if (this.previewSizes == null) {
            return null;
        }

        // Sort supported preview sizes
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size, Camera.Size size2) {
                // Ascending by width, then by height
                if (size.width > size2.width) {
                    return 1;
                } else if (size.width < size2.width) {
                    return -1;
                } else if (size.height > size2.height) {
                    return 1;
                } else if (size.height < size2.height) {
                    return -1;
                }
                return 0;
            }
        });

        int maxWidth = width;
        int maxHeight = height;
        // Front cameras cap the limits at the default preview size of the current type.
        if (this.isFrontCamera) {
            maxWidth = Math.min(maxWidth, getPreviewWidth());
            maxHeight = Math.min(maxHeight, getPreviewHeight());
        }

        // Choose preview size
        Camera.Size selectedSize = null;
        // startPreviewInternal calls this only with both dimensions positive.
        float targetRatio = (float) width / height;
        float diff = Float.MAX_VALUE;

        for (Camera.Size size : previewSizes) {
            float ratio = (float) size.width / size.height;
            float delta = Math.abs(targetRatio - ratio);
            if (delta <= diff && (size.width <= maxWidth || size.height <= maxHeight) || delta < diff) {
                selectedSize = size;
                diff = delta;
            }
        }

        return selectedSize;
    }

    /**
     * Converts the display's rotation constant to degrees, stores it in displayRotation and
     * combines it with the sensor angle. Front cameras mirror the sum: sensor 270 with display 0
     * gives 270, then (360-270)%360 = 90. Back cameras subtract: sensor 90 with display 90 gives
     * (90-90+360)%360 = 0.
     */
    private int computeDisplayRotation() {
        WindowManager wm =
                (WindowManager) TheApplication.getApplication().getSystemService("window");
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();

        switch (rotation) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            case Surface.ROTATION_0:
            default:
                rotation = 0;
                break;
        }

        displayRotation = rotation;

        // Set the camera orientation to match with the device orientation
        if (isFrontCamera) {
            rotation = (sensorOrientation + displayRotation) % 360;
            rotation = (360 - rotation) % 360;
        } else {
            rotation = (sensorOrientation - displayRotation + 360) % 360;
        }

        return rotation;
    }

    /**
     * Writes orientation, focus mode, fps range, preview size, NV21 format and unlocked auto
     * exposure into the cached parameters and refreshes zoom support, then applies everything in
     * one setParameters call. Focus preference is continuous-video, then continuous-picture, then
     * auto.
     */
    private void configureParameters(int width, int height, int rotation) {
        // Set the camera orientation to match with the device orientation
        camera.setDisplayOrientation(rotation);

        // Set auto focus mode
        List<String> focusModes = parameters.getSupportedFocusModes();
        focusMode = "";
        if (null != focusModes) {
            if (focusModes.contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
                focusMode = "continuous-video";
            } else if (focusModes.contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
                focusMode = "continuous-picture";
            } else if (focusModes.contains("auto")) {
                parameters.setFocusMode("auto");
                focusMode = "auto";
            }
        }

        // Pick the fps range closest to 30 fps
        int[] fps = chooseFpsRange(parameters, 30);
        if (fps != null && fps.length > 1) {
            Log.e("CameraManager", "closet framerate min " + fps[0] + " max " + fps[1]);
            parameters.setPreviewFpsRange(fps[0], fps[1]);
        }

        // Set preview size and preview format
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        checkZoomSupport();
        if (parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(false);
        }
        camera.setParameters(parameters);

    }

    /**
     * Binding is skipped when no texture is held. The texture's buffer size is set to the chosen
     * preview size so frames arrive at that resolution.
     */
    private void bindPreviewTexture(int width, int height) throws IOException {
        if (surfaceTexture != null) {
            camera.setPreviewTexture(surfaceTexture);
            if (previewCallback != null) {
                camera.setPreviewCallback(previewCallback);
            }
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    /**
     * Returns a fresh copy from the camera, or null when no camera is open or the read fails;
     * changes to it take effect only when passed to setParameters.
     */
    public Camera.Parameters getParameters() {
        if (camera != null) {
            try {
                return camera.getParameters();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    private boolean isHighResDevice() {
        int sWidth = DensityUtils.getScreenWidth(TheApplication.getAppContext());
        return sWidth >= 1080;
    }

    /**
     * High resolution needs a supported chipset or model, the high-res setting allowing it, and
     * the device not matching one excluded model; type 1 additionally needs a screen at least 1080
     * px wide.
     */
    private boolean canUseHighRes() {
        boolean aspect11 = false;
        if ((DialogUtils.isSupportedChipset() || DialogUtils.isSupportedModel())
                && DialogUtils.isHighResAllowed() && !LenovoA5000Check.isLenovoA5000()) {
            aspect11 = true;
        }
        if (getCameraType() == 1) {
            return aspect11 && isHighResDevice();
        } else {
            return aspect11;
        }
    }

    /**
     * Type 1 always uses 1280; other types use 1440 only when canUseHighRes holds and the GPU is
     * not in the primary list, and 640 otherwise.
     */
    public int getPreviewWidth() {
        if (getCameraType() == 1) {
            return 1280;
        } else {
            return (!canUseHighRes() ||
                    isDeviceInList(1))
                    ? 640 : 1440;
        }
    }

    /**
     * Pairs with getPreviewWidth: 720 for type 1, otherwise 1080 or 480 under the same conditions.
     */
    public int getPreviewHeight() {
        if (getCameraType() == 1) {
            return 720;
        } else {
            return (!canUseHighRes() ||
                    isDeviceInList(1))
                    ? 480 : 1080;
        }
    }


    /**
     * FPS
     *
     * @param params          参数
     * @param expectedFps 期望的fps
     * @return 适合匹配的fps区间
     */
    public static int[] chooseFpsRange(Camera.Parameters params, float expectedFps) {
        // Supported ranges are in thousandths of a frame per second, so 30 fps becomes 30000. The
        // range whose maximum is nearest that goal wins, and among equal maxima the lower minimum
        // is kept, so [15000,30000] beats [30000,30000]. The supported list must not be empty,
        // since the search starts from its first entry.
        List<int[]> fps = params.getSupportedPreviewFpsRange();
        int goalThousandFps = (int) (expectedFps * 1000f);
        int[] closestRange = fps.get(0);
        for (int i = 0; i < fps.size(); i++) {
            int[] range = fps.get(i);
            int dValue1 = Math.abs(range[1] - goalThousandFps);
            int dValue2 = Math.abs(closestRange[1] - goalThousandFps);
            if (dValue1 < dValue2 || dValue1 == dValue2 && closestRange[0] >= range[0]) {
                closestRange = range;
            }
        }
        return closestRange;
    }

    /**
     * Supported preview frame rates, captured each time a camera opens.
     */
    private List<Integer> previewFrameRates;

    public void setGpuModel(String model) {

        AppLog.error("setGPUModel() called with: model = [" + model + "]");
        this.gpuModel = model;
    }

    /**
     * Picks a comma-separated list of GPU name fragments for type 1, 2 or 3 and reports whether
     * the model set by setGpuModel contains any fragment; an unknown type, an empty list or an
     * unset model gives false.
     */
    public boolean isDeviceInList(int listType) {
        String gpuList;
        switch (listType) {
            case 1:
                gpuList = AppPrefUtils.getPrimaryGpuList();
                break;
            case 2:
                gpuList = AppPrefUtils.getSecondaryGpuList();
                break;
            case 3:
                gpuList = AppPrefUtils.getTertiaryGpuList();
                break;
            default:
                gpuList = "";
                break;
        }
        if (TextUtils.isEmpty(gpuList) || TextUtils.isEmpty(this.gpuModel)) {
            return false;
        }
        for (String entry : gpuList.split(",")) {
            if (this.gpuModel.contains(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The state constants double as the Message.what values handled by PreviewHandler.
     */
    private class PreviewStateMachine {
        private static final int openCamera = 0;
        private static final int startPreview = 1;
        private static final int stopPreview = 2;
        private static final int releaseCamera = 3;
        private int state = 3;
        private PreviewHandler handler;
        private HandlerThread handlerThread;

        public PreviewStateMachine() {
            // Each state machine starts its own handler thread when it is constructed.
            handlerThread = new HandlerThread("CameraHandlerThread");
            handlerThread.start();
            handler = new PreviewHandler(handlerThread.getLooper());
        }

        /**
         * Allowed moves: released to open; open to start or release; start to stop; stop to start
         * or release. Repeating the current state is always refused.
         */
        private boolean checkStateTransition(int newState) {
            if (state == newState) {
                return false;
            }
            if (state == openCamera) {
                if (newState != stopPreview) {
                    return true;
                }
                return false;
            } else if (state == startPreview) {
                if (newState == stopPreview) {
                    return true;
                }
                return false;
            } else if (state == stopPreview) {
                if (newState != openCamera) {
                    return true;
                }
                return false;
            } else if (state != releaseCamera) {
                return false;
            } else {
                if (newState == openCamera) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Applies a lifecycle message on the handler thread: message.what names the target state,
         * the Bundle supplies isFront (default true) or width and height (defaults from the
         * preview type), and the state is recorded after the action. Unlike the public methods it
         * neither checks previewActive nor takes the lock.
         */
        private class PreviewHandler extends Handler {
            public PreviewHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message message) {
                if (!checkStateTransition(message.what)) {
                    return;
                }
                switch (message.what) {
                    case openCamera:
                        openCamera(message.getData().getBoolean("isFront", true));
                        break;
                    case startPreview:
                        startPreviewInternal(message.getData().getInt("width", getPreviewWidth()), message.getData().getInt("height", getPreviewHeight()));
                        break;
                    case stopPreview:
                        stopPreviewInternal();
                        break;
                    case releaseCamera:
                        releaseInternal();
                        break;
                    default:
                        super.handleMessage(message);
                        break;
                }
                state = message.what;
            }
        }
    }

    /**
     * Lifecycle notifications from the controller; onError receives 2 when opening fails and 1
     * when binding the preview texture fails.
     */
    public interface CameraCallback {
        void onCameraOpened(boolean hasCameraFeature);

        void onPreviewStarted(int width, int height, int rotation);

        void onPreviewStopped();

        void onCameraReleased();

        void onError(int errorCode);
    }

    /**
     * onFocusStart is called just before autoFocus starts, and onAutoFocus once the device reports
     * the result.
     */
    public interface AutoFocusListener {
        void onFocusStart();

        void onAutoFocus(boolean success, Camera camera);
    }

    private void applyDefaults() {

    }
}
