// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.face.FaceLayer. The face-detection SDK behind it is absent, so no face
// is ever detected: handlers run with an empty face list and only screen-aligned sticker items are placed.
package jp.co.cyberagent.android.gpuimage.face;

import android.app.AppGlobals;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.gson.Gson;
import com.bravonex.baselib.ResultListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;

/** Face sticker layer of the camera: picks the handler for the selected sticker and draws it over each frame. */
public class FaceLayer {
    public static final int MAX_FACES = 4;

    public static class DrawerInfo extends FaceItemDrawer {
        public RectF wowClipRect;
    }

    public static class DetectedFace {
        public PointF[] keyPointArray = new PointF[0];
        public RectF faceRect = new RectF();
        public float direction;
        public boolean isMouthOpened;
        public ArrayList<DrawerInfo> drawerArrayList = new ArrayList<>();
        public HashMap<FaceBean, ArrayList<DrawerInfo>> drawerArrayListMap;
    }

    public static class FaceShapingControlPoints {
        public boolean hasFace;
        public RectF headRectF = new RectF();
        public PointF leftEyeCenter = new PointF(), rightEyeCenter = new PointF();
        public float bigEyeEffectRadius, thinFaceEffectRadius, degree;
        public float[] thinFaceContourPoints1 = new float[MAX_FACES * 8], thinFaceContourPoints2 = new float[MAX_FACES * 8];
        public float[] effectFaceContourPoints1 = new float[MAX_FACES * 8], effectFaceContourPoints2 = new float[MAX_FACES * 8];
        public float[] effectFaceJawPoints = new float[MAX_FACES * 4];
        public float[] effectFaceHorizontalBaseRadius = new float[MAX_FACES * 4];
        public float[] effectFaceVerticalBaseRadius = new float[MAX_FACES];
    }

    private final ArrayList<DetectedFace> faces = new ArrayList<>();
    private final float[] projection = new float[16];
    private FaceStickerBaseHandler handler;
    private Texture2dProgram program;
    private List<String> notApplyBlendModeFolders;
    private ResultListener errorReporter;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal, flipVertical, frontFacing, blendMode;
    private int outputWidth, outputHeight, surfaceWidth, surfaceHeight, texture = -1, framebuffer = -1;
    private Bitmap waterMark;
    private final Sprite2d waterMarkSprite = new Sprite2d(new jp.co.cyberagent.android.gpuimage.gles.Drawable2d(
            jp.co.cyberagent.android.gpuimage.gles.Drawable2d.Prefab.RECTANGLE));

    public static StickerConfig getStickerConfig(int stickerId) {
        String json = DefaultFaceStickerHelper.isLocalSticker(stickerId)
                ? FaceStickerBaseHandler.getFaceJsonFromAsset(stickerId, "config")
                : FaceStickerBaseHandler.getFaceJsonFromSdcard(stickerId, "config");
        // Sticker 0 is "no sticker" (the X): it has no files and gets an empty config.
        StickerConfig config = stickerId == 0 ? new StickerConfig() : parse(json);
        if (config != null) config.setStickerId(stickerId);
        return config;
    }

    public static StickerConfig getFreeCropStickerConfig(int stickerId) {
        StickerConfig config = parse(FaceStickerBaseHandler.getFaceJsonFromSdcard(stickerId, "config"));
        if (config == null) config = new StickerConfig();
        config.setStickerId(stickerId);
        return config;
    }

    private static StickerConfig parse(String json) {
        try {
            return json == null ? null : new Gson().fromJson(json, StickerConfig.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void surfaceChanged(int outputWidth, int outputHeight, int surfaceWidth, int surfaceHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        Matrix.orthoM(projection, 0, 0, surfaceWidth, 0, surfaceHeight, -1, 1);
        if (program == null) program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        if (handler != null) handler.initOpenGL(program, projection, surfaceWidth, surfaceHeight, outputWidth, outputHeight);
    }

    public void surfaceDestroyed() {
        clearFaceBean();
        if (program != null) program.release();
        program = null;
    }

    public Texture2dProgram getTexture2dProgram() { return program; }

    public float[] getDisplayProjectionMatrix() { return projection; }

    public void setNotApplyBlendModeFolderList(List<String> folders) { notApplyBlendModeFolders = folders; }

    public void setErrorReporter(ResultListener reporter) {
        errorReporter = reporter;
        if (handler instanceof DefaultFaceStickerHandler) ((DefaultFaceStickerHandler) handler).setErrorReporter(reporter);
    }

    public void selectFaceBean(int stickerId, String type, String cachedName) { selectFaceBean(stickerId, type, cachedName, "", null); }

    /** Builds the handler for the sticker's type ("default" when unknown) and loads the sticker into it. */
    public void selectFaceBean(int stickerId, String type, String cachedName, String key, PosterWowConfig posterConfig) {
        clearFaceBean();
        String t = type == null ? "" : type;
        if (WowPosterFaceStickerHandler.TYPE.equals(t)) handler = new WowPosterFaceStickerHandler(posterConfig, outputWidth, outputHeight);
        else if (FoolsDayFaceStickerHandler.TYPE.equals(t)) handler = new FoolsDayFaceStickerHandler();
        else if (FreeCropFaceStickerHandler.TYPE.equals(t)) handler = new FreeCropFaceStickerHandler();
        else if (MouthOpenSequenceFaceStickerHandler.TYPE.equals(t)) handler = new MouthOpenSequenceFaceStickerHandler();
        else handler = new DefaultFaceStickerHandler();
        handler.notApplyBlendModeFolders = notApplyBlendModeFolders;
        if (handler instanceof DefaultFaceStickerHandler) ((DefaultFaceStickerHandler) handler).setErrorReporter(errorReporter);
        if (program != null) handler.initOpenGL(program, projection, surfaceWidth, surfaceHeight, outputWidth, outputHeight);
        handler.selectFaceBean(stickerId);
        blendMode = notApplyBlendModeFolders != null && !notApplyBlendModeFolders.isEmpty();
    }

    public void clearFaceBean() {
        if (handler != null) { handler.clearFaceBean(); handler.release(); }
        handler = null;
        blendMode = false;
    }

    public boolean isBlendMode() { return blendMode && handler != null; }

    public void setLayerConfig(Rotation rotation, boolean flipHorizontal, boolean flipVertical, boolean frontFacing) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        this.frontFacing = frontFacing;
        if (handler != null) handler.setConfig(rotation, flipHorizontal, flipVertical, false);
    }

    public void setLayerConfig(int texture, Rotation rotation, boolean flipHorizontal, boolean flipVertical, boolean frontFacing, int framebuffer) {
        setLayerConfig(rotation, flipHorizontal, flipVertical, frontFacing);
        this.texture = texture;
        this.framebuffer = framebuffer;
    }

    /** Key points of all detected faces as x,y pairs (none without the face SDK). */
    public float[] getFacePoints() {
        ArrayList<Float> out = new ArrayList<>();
        for (DetectedFace f : faces) for (PointF p : f.keyPointArray) { out.add(p.x); out.add(p.y); }
        float[] a = new float[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    /** Face rectangles as left, top, right, bottom quadruples. */
    public float[] getFaceRectPoints() {
        float[] a = new float[faces.size() * 4];
        for (int i = 0; i < faces.size(); i++) {
            RectF r = faces.get(i).faceRect;
            a[4 * i] = r.left; a[4 * i + 1] = r.top; a[4 * i + 2] = r.right; a[4 * i + 3] = r.bottom;
        }
        return a;
    }

    public FaceShapingControlPoints[] getMultipleFaceShapingControlPoints(int cameraType, boolean frontFacing) {
        FaceShapingControlPoints[] points = new FaceShapingControlPoints[MAX_FACES];
        for (int i = 0; i < MAX_FACES; i++) {
            points[i] = new FaceShapingControlPoints();
            if (i < faces.size()) { points[i].hasFace = true; points[i].headRectF.set(faces.get(i).faceRect); }
        }
        return points;
    }

    public void onDraw(int framebuffer) { onDraw(framebuffer, null); }

    public void onDraw(int framebuffer, String stickerName) {
        if (handler == null || !handler.validateFB()) return;
        for (DetectedFace f : faces) f.drawerArrayList.clear();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        if (handler instanceof WowPosterFaceStickerHandler && stickerName != null) {
            handler.updateTexture(faces, flipHorizontal);
            ((WowPosterFaceStickerHandler) handler).onDraw(framebuffer, faces, stickerName);
        } else if (handler.updateTexture(faces, frontFacing)) {
            handler.onDrawProcess(texture, faces);
        }
    }

    public void createFaceWaterMark(Bitmap waterMark) {
        this.waterMark = waterMark;
        if (waterMark != null && !waterMark.isRecycled()) {
            waterMarkSprite.setTexture(jp.co.cyberagent.android.gpuimage.gles.GlUtil.createImageTexture(waterMark));
        }
    }

    /** Draws the water mark in the bottom-right corner of the surface. */
    public void drawWaterMark() {
        if (waterMark == null || program == null || waterMarkSprite.getTexture() < 0) return;
        waterMarkSprite.setScale(waterMark.getWidth(), waterMark.getHeight());
        waterMarkSprite.setPosition(surfaceWidth - waterMark.getWidth() / 2f, waterMark.getHeight() / 2f);
        waterMarkSprite.draw(program, projection, false);
    }
}
