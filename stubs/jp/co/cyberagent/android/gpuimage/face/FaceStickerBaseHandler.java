// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.face.FaceStickerBaseHandler.
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;

import com.bravonex.baselib.filelog.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram;

/**
 * Base of the face-sticker handlers: loads a sticker's layout JSON and frames (bundled assets under
 * "facesticker/ID/", downloaded ones under the sticker folder/ID/), advances frame animation, places
 * items on detected faces and draws sprites through the layer's GL program.
 */
public abstract class FaceStickerBaseHandler {
    /** Folder of downloaded stickers, one sub-folder per sticker id. */
    static String stickerDir() { return StoragePaths.getStickerRootDir(); }
    /** Mirror map of the 106 key points used when the preview is flipped. */
    protected static final int[] flippedKeyPoint = new int[106];
    static {
        for (int i = 0; i < 106; i++) flippedKeyPoint[i] = i;
        for (int i = 0; i < 16; i++) { flippedKeyPoint[i] = 32 - i; flippedKeyPoint[32 - i] = i; }
    }

    protected final Drawable2d rectangleDrawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
    protected final Matrix faceMatrix = new Matrix();
    protected int mCurStickerId;
    protected long firstFrameTime;
    protected int mGLSurfaceWidth, mGLSurfaceHeight, mFramebufferWidth, mFramebufferHeight;
    protected boolean mDrawNotApplyBlendModeSticker;
    protected String iconPath;
    protected Texture2dProgram mTexture2dProgram;
    protected float[] mDisplayProjectionMatrix;
    protected Rotation mRotation = Rotation.NORMAL;
    protected boolean mFlipHorizontal, mFlipVertical, mIsExternalOES;
    List<String> notApplyBlendModeFolders;
    private boolean hasUpdatedDrawerInfo, ignoreFaceDetect;

    public abstract void release();

    public abstract void reset();

    abstract void clearFaceBean();

    abstract boolean validateFB();

    abstract boolean updateTexture(ArrayList<FaceLayer.DetectedFace> faces, boolean mirror);

    abstract void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> faces);

    public void selectFaceBean(int stickerId) {
        mCurStickerId = stickerId;
        hasUpdatedDrawerInfo = false;
    }

    public void initOpenGL(Texture2dProgram program, float[] projection, int surfaceWidth, int surfaceHeight,
                           int framebufferWidth, int framebufferHeight) {
        mTexture2dProgram = program;
        mDisplayProjectionMatrix = projection;
        mGLSurfaceWidth = surfaceWidth;
        mGLSurfaceHeight = surfaceHeight;
        mFramebufferWidth = framebufferWidth;
        mFramebufferHeight = framebufferHeight;
    }

    public void setConfig(Rotation rotation, boolean flipHorizontal, boolean flipVertical, boolean isExternalOES) {
        mRotation = rotation;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
        mIsExternalOES = isExternalOES;
    }

    public void setIgnoreFaceDetect(boolean ignore) { ignoreFaceDetect = ignore; }

    boolean ignoreFaceDetect() { return ignoreFaceDetect; }

    void setHasUpdatedDrawerInfo() { hasUpdatedDrawerInfo = true; }

    public boolean hasUpdatedDrawerInfo() { return hasUpdatedDrawerInfo; }

    boolean hasNoApplyBlendMode() { return notApplyBlendModeFolders != null && !notApplyBlendModeFolders.isEmpty(); }

    boolean isMatchNotApplyBlendMode(String folderName) {
        return notApplyBlendModeFolders != null && folderName != null && notApplyBlendModeFolders.contains(folderName);
    }

    void setDrawNotApplyBlendModeSticker(boolean draw) { mDrawNotApplyBlendModeSticker = draw; }

    public static String getFaceJsonFromAsset(int stickerId, String name) {
        try (InputStream in = android.app.AppGlobals.getInitialApplication().getAssets().open("facesticker/" + stickerId + "/" + name + ".json")) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFaceJsonFromSdcard(int stickerId, String name) { return readFile(new File(stickerDir() + "/" + stickerId, name + ".json")); }

    /** A free-crop sticker also carries the cut-out photo ("icon.png") that it shows. */
    String getFaceJsonFromSdcardByFreeCrop(int stickerId, String name) {
        File icon = new File(stickerDir() + "/" + stickerId, "icon.png");
        iconPath = icon.exists() ? icon.getPath() : null;
        return getFaceJsonFromSdcard(stickerId, name);
    }

    Bitmap loadBitMapFromAssets(String folder, int frame) {
        try (InputStream in = android.app.AppGlobals.getInitialApplication().getAssets().open("facesticker/" + mCurStickerId + "/" + folder + "/" + frame + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    Bitmap loadBitMapFromSdcard(String folder, int frame) {
        File f = new File(stickerDir() + "/" + mCurStickerId + "/" + folder, frame + ".png");
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /** The item's current frame, from the bundled assets when the sticker is bundled, else from the download folder. */
    Bitmap getTextureBitmap(FaceBean.Item item) {
        Bitmap b = loadBitMapFromAssets(item.folderName, item.currentFrame);
        return b != null ? b : loadBitMapFromSdcard(item.folderName, item.currentFrame);
    }

    Bitmap loadFreeCropBitmap(String path) { return path == null ? null : BitmapFactory.decodeFile(path); }

    /** Advances the item to the frame due since {@link #firstFrameTime}; returns the frame index. */
    int updateFrameIndex(FaceBean.Item item) { return updateFrameIndexByFrameTime(item, firstFrameTime); }

    int updateFrameIndexByFrameTime(FaceBean.Item item, long startTime) {
        if (item.frameCount > 1 && item.frameDuration > 0) {
            long elapsed = Math.max(0, SystemClock.uptimeMillis() - (startTime > 0 ? startTime : SystemClock.uptimeMillis()));
            int index = (int) (elapsed / item.frameDuration);
            if (item.animateLoop > 0 && index >= item.frameCount * item.animateLoop) index = item.frameCount - 1;
            item.currentFrame = index % item.frameCount;
        } else {
            item.currentFrame = 0;
        }
        return item.currentFrame;
    }

    /** Angle in degrees of the line from p1 to p2. */
    double getAngle(PointF p1, PointF p2) { return Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x)); }

    /** Places the item on the face (anchor key points, face-relative size, eye-line angle) and appends it to the face's drawer list. */
    void updateDrawerInfo(FaceBean.Item item, FaceLayer.DetectedFace face, int bitmapWidth, int bitmapHeight, boolean mirror) {
        face.drawerArrayList.add(createDrawerInfo(item, face, bitmapWidth, bitmapHeight, mirror));
    }

    FaceLayer.DrawerInfo createDrawerInfo(FaceBean.Item item, FaceLayer.DetectedFace face, int bitmapWidth, int bitmapHeight, boolean mirror) {
        FaceLayer.DrawerInfo info = new FaceLayer.DrawerInfo();
        PointF[] kp = face.keyPointArray;
        if (item.alignScreen != null && !item.alignScreen.isEmpty() || kp == null || kp.length == 0) {
            float scale = item.baseScreenWidth > 0 ? (float) mGLSurfaceWidth / item.baseScreenWidth : 1f;
            info.scaleX = bitmapWidth * scale;
            info.scaleY = bitmapHeight * scale;
            info.centerX = mGLSurfaceWidth / 2f + item.offsetScreenX * scale;
            info.centerY = mGLSurfaceHeight / 2f - item.offsetScreenY * scale;
        } else {
            float x = 0, y = 0;
            int n = item.anchorToKeyPoint == null ? 0 : item.anchorToKeyPoint.length;
            for (int i = 0; i < n; i++) {
                int index = mirror ? flippedKeyPoint[item.anchorToKeyPoint[i]] : item.anchorToKeyPoint[i];
                x += kp[index].x;
                y += kp[index].y;
            }
            if (n == 0) { x = face.faceRect.centerX(); y = face.faceRect.centerY(); } else { x /= n; y /= n; }
            float ratio = item.baseFaceWidth > 0 ? face.faceRect.width() / item.baseFaceWidth : face.faceRect.width() / Math.max(1, bitmapWidth);
            float scale = (item.scaleToFace > 0 ? item.scaleToFace : 1f) * ratio;
            info.scaleX = bitmapWidth * scale;
            info.scaleY = bitmapHeight * scale;
            info.angle = -(float) getAngle(kp[0], kp[Math.min(32, kp.length - 1)]) + item.rotateAngle;
            info.centerX = x + item.offsetAnchorX * scale;
            info.centerY = mGLSurfaceHeight - (y + item.offsetAnchorY * scale);
        }
        info.valid = true;
        return info;
    }

    /** Draws a sprite where the drawer says, through the layer's program. */
    void drawSprite(Sprite2d sprite, FaceItemDrawer drawer) {
        if (drawer == null || !drawer.valid || mTexture2dProgram == null || mDisplayProjectionMatrix == null) return;
        sprite.setScale(drawer.scaleX, drawer.scaleY);
        sprite.setPosition(drawer.centerX, drawer.centerY);
        sprite.setRotation(drawer.angle, drawer.anglex, drawer.angley, drawer.xRotation, drawer.yRotation);
        sprite.draw(mTexture2dProgram, mDisplayProjectionMatrix, false);
    }

    void drawSprite(int textureId, Sprite2d sprite, FaceLayer.DrawerInfo drawer) { drawSprite(sprite, drawer); }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String readFile(File f) {
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
