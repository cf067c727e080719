/*
 * Draws eye makeup textures onto detected faces through a GPUImageTextureDrawingFilter.
 * selectFaceBean parses the sticker layout JSON and creates one sprite per item with no drawable,
 * and updateTexture advances frames and computes per-face drawer info. onDrawProcess first uploads
 * each sprite's texture, then on later calls creates or repositions an eye drawable from the face
 * key points and draws with the filter. initOpenGL with a drawing filter must run before anything
 * is drawn.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTextureDrawingFilter;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;
import jp.co.cyberagent.android.gpuimage.gles.PGCustomizableDrawable2d;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram;
import jp.co.cyberagent.android.gpuimage.gles.customdrawables.PGEyeMakeupDrawable2d;

public class DefaultFaceTextureHandler extends FaceStickerBaseHandler {

    public static final String TYPE_2 = "FaceTexture";

    // spriteList 与FaceBean中的item一一对应
    ArrayList<Sprite2d> spriteList;
    private FaceBean selectedFB;

    /**
     * Set by the initOpenGL overload; drawSprite draws nothing while it is null or not a
     * GPUImageTextureDrawingFilter.
     */
    private GPUImageFilter mDrawingFilter;

    /**
     * 内存缓存bitmap大小信息
     */
    LruCache<String, BitmapSize> mBitmapSize = new LruCache<>(100);

    /**
     * Stores the drawing filter, then hands the remaining GL setup to the base initOpenGL.
     */
    public void initOpenGL(Texture2dProgram program, GPUImageFilter drawingFilter,
                           float[] modelViewProjectionMatrix,
                           int surfaceWidth, int surfaceHeight, int framebufferWidth,
                           int framebufferHeight) {
        mDrawingFilter = drawingFilter;
        initOpenGL(program, modelViewProjectionMatrix, surfaceWidth, surfaceHeight, framebufferWidth, framebufferHeight);
    }

    /**
     * Per sprite, the first call with texture -1 uploads the bitmap for the item's frame at that
     * moment and draws nothing for that sprite. Later calls only draw, so the texture is not
     * refreshed when the frame index changes.
     */
    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> detectedFaces) {
        if (detectedFaces != null && detectedFaces.size() > 0) {
            for (int spritePosition = 0; spritePosition < spriteList.size(); spritePosition++) {
                Sprite2d sprite2d = spriteList.get(spritePosition);
                FaceBean.Item item = selectedFB.itemList.get(spritePosition);

                if (sprite2d.getTexture() == -1) {
                    // load sprite2d 纹理
                    Bitmap bitmap = null;
                    if (DefaultFaceStickerHelper.isLocalSticker(mCurStickerId)) {
                        bitmap = loadBitMapFromAssets(item.folderName, item.currentFrame);
                    } else {
                        bitmap = loadBitMapFromSdcard(item.folderName, item.currentFrame);
                    }
                    if (bitmap == null) {
                        continue;
                    }

                    sprite2d.setTexture(GlUtil.loadTextureNoFlip(bitmap, sprite2d.getTexture(), false));
                } else {
                    // 绘制纹理
                    if (item.singleton == 0) {  // singleton = 0,识别到多张人脸时绘制多张贴纸
                        for (FaceLayer.DetectedFace face : detectedFaces) {
                            if (spritePosition < face.drawerArrayList.size()) {
                                FaceLayer.DrawerInfo drawInfo = face.drawerArrayList.get(spritePosition);

                                // The drawable is created once from the face's key points.
                                // Position 0 gets the RIGHT eye type and every other position
                                // LEFT; for example, two items give sprite 0 the right eye and
                                // sprite 1 the left.
                                if (sprite2d.getDrawable() == null) {
                                    PGEyeMakeupDrawable2d drawable = null;
                                    if (spritePosition == 0) {
                                        drawable = new PGEyeMakeupDrawable2d(PGEyeMakeupDrawable2d.TYPE.RIGHT,
                                                face.keyPointArray,
                                                mGLSurfaceWidth, mGLSurfaceHeight);
                                    } else {
                                        drawable = new PGEyeMakeupDrawable2d(PGEyeMakeupDrawable2d.TYPE.LEFT,

                                                face.keyPointArray,
                                                mGLSurfaceWidth, mGLSurfaceHeight);
                                    }

                                    sprite2d.setDrawable(drawable);
                                } else {
                                    // An existing customizable drawable is moved to this face's
                                    // key points before drawing. With several faces, the one
                                    // drawable is repositioned per face, so the order
                                    // set-then-draw matters.
                                    Drawable2d drawable2d = sprite2d.getDrawable();
                                    if (drawable2d instanceof PGCustomizableDrawable2d) {
                                        ((PGCustomizableDrawable2d) drawable2d).setCoordinates(face.keyPointArray);
                                    }
                                }

                                // The camera textureId is passed through as the filter's input
                                // frame.
                                drawSprite(textureId, sprite2d, drawInfo);
                            }
                        }
                    } else {    // singleton = 1,识别到多张人脸时绘制一张贴纸
                        // With singleton 1, only the first face gets this sprite.
                        FaceLayer.DetectedFace face = detectedFaces.get(0);
                        if (face.drawerArrayList != null && spritePosition < face.drawerArrayList.size()) {
                            FaceLayer.DrawerInfo drawInfo = face.drawerArrayList.get(spritePosition);

                            // Same lazy drawable setup as the multi-face branch, using the first
                            // face's key points.
                            if (sprite2d.getDrawable() == null) {
                                PGEyeMakeupDrawable2d drawable = null;
                                if (spritePosition == 0) {
                                    drawable = new PGEyeMakeupDrawable2d(PGEyeMakeupDrawable2d.TYPE.RIGHT,
                                            face.keyPointArray,
                                            mGLSurfaceWidth, mGLSurfaceHeight);
                                } else {
                                    drawable = new PGEyeMakeupDrawable2d(PGEyeMakeupDrawable2d.TYPE.LEFT,
                                            face.keyPointArray,
                                            mGLSurfaceWidth, mGLSurfaceHeight);
                                }

                                sprite2d.setDrawable(drawable);
                            } else {
                                Drawable2d drawable2d = sprite2d.getDrawable();
                                if (drawable2d instanceof PGCustomizableDrawable2d) {
                                    ((PGCustomizableDrawable2d) drawable2d).setCoordinates(face.keyPointArray);
                                }
                            }

                            drawSprite(textureId, sprite2d, drawInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the sprites but keeps selectedFB.
     */
    @Override
    void clearFaceBean() {
        if (spriteList != null) {
            spriteList.clear();
        }
    }

    /**
     * Same loading rules as the sticker handler. Sprites start with a null drawable, which
     * onDrawProcess replaces with an eye drawable on the first draw.
     */
    @Override
    public void selectFaceBean(int stickerId) {
        super.selectFaceBean(stickerId);

        try {
            Gson gson = new Gson();
            if (stickerId != 0) {
                if (DefaultFaceStickerHelper.isLocalSticker(stickerId)) {
                    selectedFB = gson.fromJson(getFaceJsonFromAsset(stickerId, FaceStickerConfig.LOCAL_DEFAULT_FILE_NAME), FaceBean.class);
                } else {
                    selectedFB = gson.fromJson(getFaceJsonFromSdcard(stickerId, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME), FaceBean.class);
                }
            } else {
                selectedFB = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            selectedFB = null;
            return;
        }

        if (validateFB()) {
            spriteList = new ArrayList<Sprite2d>();
            for (int i = 0; i < selectedFB.itemList.size(); ++i) {
                Sprite2d sprite2d = new Sprite2d(null);
                spriteList.add(sprite2d);
            }
        }

        // Zero makes the next updateTexture call with faces stamp a new start time.
        firstFrameTime = 0;
    }

    /**
     * Returns true with timing reset when there are no faces and false without a valid bean.
     * Otherwise each item's frame is advanced and its bitmap size feeds every face's drawer info.
     */
    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> detectedFaces, boolean useCCES) {
        if (detectedFaces == null || detectedFaces.size() <= 0) {
            firstFrameTime = 0;
            return true;
        }

        if (!validateFB()) {
            return false;
        }

        if (firstFrameTime <= 0) {
            firstFrameTime = SystemClock.uptimeMillis();
        }

        for (int i = 0; i < selectedFB.itemList.size(); i++) {
            FaceBean.Item item = selectedFB.itemList.get(i);
            updateFrameIndex(item);

            int bitmapW = 0, bitmapH = 0;
            // Local stickers decode the bitmap to read its size; cloud sizes come from the
            // 100-entry LRU keyed "stickerId/folder/frame".
            if (DefaultFaceStickerHelper.isLocalSticker(mCurStickerId)) {
                Bitmap bitmap = loadBitMapFromAssets(item.folderName, item.currentFrame);
                if (bitmap == null) {
                    continue;
                }
                bitmapW = bitmap.getWidth();
                bitmapH = bitmap.getHeight();
            } else {
                // 直接缓存bitmap的大小。
                String bitMapSizeKey = mCurStickerId + File.separator + item.folderName + File.separator + item.currentFrame;
                BitmapSize bitmapSize = mBitmapSize.get(bitMapSizeKey);
                if (bitmapSize == null) {
                    Bitmap bitmap = loadBitMapFromSdcard(item.folderName, item.currentFrame);
                    if (bitmap == null) {
                        continue;
                    }
                    bitmapW = bitmap.getWidth();
                    bitmapH = bitmap.getHeight();
                    mBitmapSize.put(bitMapSizeKey, new BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
                } else {
                    bitmapW = bitmapSize.width;
                    bitmapH = bitmapSize.height;
                }
            }

            // Each face gets its own drawer info for this item.
            for (FaceLayer.DetectedFace face : detectedFaces) {
                updateDrawerInfo(item, face, bitmapW, bitmapH, useCCES);
            }

        }

        return true;
    }

    @Override
    boolean validateFB() {
        return selectedFB != null
                && selectedFB.itemList != null
                && selectedFB.itemList.size() > 0;
    }

    /**
     * Draws only when drawInfo is valid and the filter is set. The sprite's texture and drawable
     * are set on the filter before onDraw, so they apply to this draw.
     */
    void drawSprite(int textureId, Sprite2d sprite2d, FaceLayer.DrawerInfo drawInfo) {
        if (drawInfo != null && drawInfo.valid && mDrawingFilter != null) {
            if (mDrawingFilter instanceof GPUImageTextureDrawingFilter) {
                GPUImageTextureDrawingFilter faceTextDrawingFilter = (GPUImageTextureDrawingFilter) mDrawingFilter;
                faceTextDrawingFilter.setTextureId(sprite2d.getTexture());
                faceTextDrawingFilter.setDrawable(sprite2d.getDrawable());
                faceTextDrawingFilter.onDraw(textureId);
            }
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {

    }
}
