package com.bravonex.imagelib.camera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;

import com.bravonex.baselib.ResultListener;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.video.VideoEncoder;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.face.BlingConfig;
import jp.co.cyberagent.android.gpuimage.face.FaceLiquify;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;

/** Renderer of CameraGLSurfaceView: keeps the camera effect state and applies queued changes on the GL thread. */
public class CameraGlRenderer implements GLSurfaceView.Renderer {
    public static class FaceConfig {
        private boolean faceFound;
        public boolean hasFace() { return faceFound; }
    }

    public Rotation rotation = Rotation.NORMAL;
    private final GPUImageFilter filter;
    private final CameraController2 controller;
    private final FilterManager filterManager = new FilterManager(TheApplication.getAppContext());
    private final LinkedList<Runnable> pending = new LinkedList<>();
    private final FaceConfig faceConfig = new FaceConfig();
    private boolean filterDirty = true, watermarkEnabled = true, ended, stickerEnabled, draw2d = true, recording;
    private boolean frontCamera;
    private int stickerCount, beautyPercent, faceShaping, brightness, viewWidth, viewHeight, textureId;
    private float bigEyeScale, thinFaceScale;
    private List<FaceLiquify> faceLiquifyList = new ArrayList<>();
    private Bundle animalVisionParams;
    private CameraGLView.CameraStateCallback captureListener;
    private Handler handler;
    private ResultListener errorReporter;
    private BlingConfig blingConfig;
    private VideoEncoder videoEncoder;
    private TextureMovieEncoder movieEncoder;
    private File recordFile;
    private long recordStartNs, recordedUs;
    private SurfaceTexture surfaceTexture;

    public CameraGlRenderer(GPUImageFilter filter, CameraController2 controller) {
        this.filter = filter;
        this.controller = controller;
    }

    private void queue(Runnable r) {
        synchronized (pending) { pending.add(r); }
        controller.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        textureId = tex[0];
        surfaceTexture = new SurfaceTexture(tex[0]);
        surfaceTexture.setOnFrameAvailableListener(st -> controller.requestRender());
        filterDirty = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        filterManager.setSurfaceSize(width, height);
        filter.onOutputSizeChanged(width, height);
        CameraController.getInstance().startPreviewAsync(surfaceTexture, width, height, null);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (ended) return;
        while (true) {
            Runnable r;
            synchronized (pending) { r = pending.poll(); }
            if (r == null) break;
            r.run();
        }
        if (filterDirty) {
            filter.init();
            filterDirty = false;
        }
        if (surfaceTexture != null) surfaceTexture.updateTexImage();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (captureListener != null) captureListener.onDrawFrame();
        if (recording && videoEncoder != null && surfaceTexture != null) {
            float[] mtx = new float[16];
            surfaceTexture.getTransformMatrix(mtx);
            videoEncoder.onFrameAvailable(mtx);
        }
        // Once the encoder runs, each camera frame goes to it, timed from the first one recorded.
        if (recording && movieEncoder.checkRecordingStatus(1) && surfaceTexture != null) {
            float[] mtx = new float[16];
            surfaceTexture.getTransformMatrix(mtx);
            if (recordedUs < 0) recordStartNs = surfaceTexture.getTimestamp();
            recordedUs = (surfaceTexture.getTimestamp() - recordStartNs) / 1000;
            movieEncoder.convertFrameAvailable(recordedUs, mtx, GlUtil.IDENTITY_MATRIX, textureId);
        }
    }

    public void setWatermarkEnabled(boolean enabled) { watermarkEnabled = enabled; }
    public void markFilterDirty() { filterDirty = true; }
    public void setCaptureListener(CameraGLView.CameraStateCallback l) { captureListener = l; }
    public void setHandler(Handler h) { handler = h; }
    public void setErrorReporter(ResultListener r) { errorReporter = r; }
    public void setBlingConfig(BlingConfig config) { blingConfig = config; }
    public void setVideoEncoder(VideoEncoder encoder) { videoEncoder = encoder; }
    public int getViewHeight() { return viewHeight; }
    public FaceConfig getFaceConfig() { return faceConfig; }
    public IFilterInfo getFilterInfo() { return filterManager.getFilterInfo(); }
    public FilterGroupInfo getFilterGroupInfo() { return filterManager.getFilterGroupInfo(); }

    public void release() {
        CameraController.getInstance().stopPreviewAsync();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        filter.destroy();
        filterDirty = true;
    }

    public void setRotation(int degrees, boolean front) {
        rotation = Rotation.fromInt(degrees);
        frontCamera = front;
        filterManager.setRotation(degrees, front, false);
        filterManager.setRotationChanged(true);
    }

    public void setFilter(final IFilterInfo info, final int adjustPercent) {
        queue(() -> {
            filterManager.setFilterInfo(info);
            filterManager.setAlpha(adjustPercent);
            filterDirty = true;
        });
    }

    public void setFilterBlend(final FilterEffectMapper.EffectType effect, final float percent) {
        queue(() -> filterManager.setEffectValue(effect, percent));
    }

    public void queueBeautyLevel(final int percent) { queue(() -> beautyPercent = percent); }
    public void queueSticker(final boolean on, final int count) { queue(() -> { stickerEnabled = on; stickerCount = count; }); }
    public void queueDraw2dEnabled(final boolean on) { queue(() -> draw2d = on); }
    public void queueDarkCorner(final boolean on) { queue(() -> filterManager.setDarkCorner(on)); }
    public void queueFaceShaping(final int type) { queue(() -> faceShaping = type); }
    public void queueBigEyeScale(final float scale) { queue(() -> bigEyeScale = scale); }
    public void queueThinFaceScale(final float scale) { queue(() -> thinFaceScale = scale); }
    public void queueBrightness(final int value) { queue(() -> brightness = value); }
    public void queueBundle(final Bundle bundle) { queue(() -> animalVisionParams = bundle); }

    public void queueFaceLiquifyList(final List<FaceLiquify> list) {
        queue(() -> faceLiquifyList = list == null ? new ArrayList<>() : new ArrayList<>(list));
    }

    public void startRecording(TextureMovieEncoder encoder, File file) {
        movieEncoder = encoder;
        recordFile = file;
        recording = encoder != null && file != null;
        // The encoder starts on the GL thread, sharing its context, at the camera's video size, 30 fps and 3.2 Mbit/s, without audio.
        if (recording) queue(() -> {
            int w = controller.getVideoWidth(), h = controller.getVideoHeight();
            recordedUs = -1;
            encoder.startRecording(new TextureMovieEncoder.EncoderConfig(file, w, h, w, h, EGL14.eglGetCurrentContext(), 0L, null,
                    30, 3_200_000f / (w * h * 30), 10, null), null, TextureMovieEncoder.AudioRecordType.AUDIO_RECORD_TYPE_NO_AUDIO);
        });
    }

    public void requestEnd() {
        ended = true;
        recording = false;
        if (movieEncoder != null && movieEncoder.checkRecordingStatus(1)) movieEncoder.stopVideoRecording(Math.max(recordedUs, 0));
        synchronized (pending) { pending.clear(); }
    }

    public void resetFaceFlags() {
        faceConfig.faceFound = false;
    }
}
