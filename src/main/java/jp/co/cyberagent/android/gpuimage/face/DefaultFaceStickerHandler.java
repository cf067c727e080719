/*
 * Draws animated 2D face stickers. selectFaceBean parses a sticker's layout JSON into a FaceBean
 * and creates one sprite per item. updateTexture advances each item's frame and computes per-face
 * drawer positions from the frame bitmap's size, and onDrawProcess uploads changed frames as
 * textures and draws them at those positions. Sprites and items are matched by index, so
 * spriteList and selectedFB.itemList must stay the same length. Built-in sticker ids load bitmaps
 * from assets; every other id loads from the sdcard.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;

import com.google.gson.Gson;
import com.bravonex.baselib.ResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

public class DefaultFaceStickerHandler extends FaceStickerBaseHandler {

    public static final String TYPE = "default";

    // spriteList 与FaceBean中的item一一对应
    ArrayList<Sprite2d> spriteList;
    /**
     * The parsed sticker description; null when the sticker id is 0 or the JSON could not be read
     * or parsed.
     */
    private FaceBean selectedFB;

    /**
     * Optional listener; while it is null, texture upload failures are only printed.
     */
    private ResultListener mErrorReporter = null;
    /**
     * Created on the first reported failure; holds "stickerId_folder_frame" keys so the listener
     * hears about each failing frame once.
     */
    private HashSet<String> mReportedSet = null;


    @Override
    public void release() {

    }

    @Override
    public void reset() {

    }

    /**
     * 内存缓存bitmap大小信息
     */
    LruCache<String, BitmapSize> mBitmapSize = new LruCache<>(100);

    /**
     * Needs selectFaceBean to have built spriteList from a valid bean first. For each sprite it
     * re-uploads the texture only when the item's frame changed, then draws it on every face or
     * only the first face. The textureId argument is not read here.
     */
    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> detectedFaces) {
        if (detectedFaces != null && detectedFaces.size() > 0) {
            // A placeholder face list (first face direction -1) draws nothing unless face
            // detection is being ignored.
            if (isFakeFace(detectedFaces) && !ignoreFaceDetect()) {
                return;
            }
            for (int spritePosition = 0; spritePosition < spriteList.size(); spritePosition++) {
                Sprite2d sprite2d = spriteList.get(spritePosition);
                FaceBean.Item item = selectedFB.itemList.get(spritePosition);

                // Splits stickers by blend mode: with mDrawNotApplyBlendModeSticker set, only
                // folders matching the no-blend rule are drawn; with it cleared, those folders are
                // skipped. So the two settings draw disjoint sets.
                if (item != null && !TextUtils.isEmpty(item.folderName) && hasNoApplyBlendMode()) {
                    if (mDrawNotApplyBlendModeSticker) {
                        if (!isMatchNotApplyBlendMode(item.folderName)) {
                            continue;
                        }
                    } else if (isMatchNotApplyBlendMode(item.folderName)) {
                        continue;
                    }
                }

                // lastFrame is the frame whose pixels are on the texture. For example,
                // currentFrame 3 and lastFrame 2 loads frame 3 and sets lastFrame to 3, and the
                // next call with frame 3 skips the load.
                if (item.currentFrame != item.lastFrame) {  // 帧数变化了才刷新
                    Bitmap bitmap = null;
                    if (DefaultFaceStickerHelper.isLocalSticker(mCurStickerId)) {
                        bitmap = loadBitMapFromAssets(item.folderName, item.currentFrame);
                    } else {
                        bitmap = loadBitMapFromSdcard(item.folderName, item.currentFrame);
                    }
                    // A missing bitmap leaves both the old texture and lastFrame unchanged, so the
                    // same frame is tried again on the next call.
                    if (bitmap == null) {
                        continue;
                    }
                    int texture;
                    try {
                        // Passes the sprite's current texture id along with the bitmap, and the
                        // result replaces it only on success.
                        texture = GlUtil.loadTextureNoFlip(bitmap, sprite2d.getTexture(), false);
                    } catch (IllegalArgumentException e) {
                        if (mErrorReporter != null) {
                            // 出现异常时将错误信息上报
                            if (mReportedSet == null) {
                                mReportedSet = new HashSet<>(16);
                            }
                            // For example, sticker 1041, folder "ears", frame 3 gives
                            // "1041_ears_3".
                            String code = String.valueOf(mCurStickerId)
                                    + "_" + item.folderName + "_" + String.valueOf(item.currentFrame);
                            if (!mReportedSet.contains(code)) {
                                // same sticker,frame data report only once
                                mErrorReporter.onResult(20, mCurStickerId, item.currentFrame, item.folderName);
                                mReportedSet.add(code);
                            }
                        }
                        e.printStackTrace();
                        continue;
                    }
                    sprite2d.setTexture(texture);
                    // lastFrame advances only after a successful upload, so a failed frame is
                    // retried.
                    item.lastFrame = item.currentFrame;
                }
                // -1 means no texture has been uploaded for this sprite yet.
                if (sprite2d.getTexture() != -1) {
                    // With singleton 0, every face whose drawer list reaches this sprite's index
                    // gets a copy of the sticker.
                    if (item.singleton == 0) {
                        for (FaceLayer.DetectedFace face : detectedFaces) {
                            if (face.drawerArrayList == null) {
                                continue;
                            }
                            // Drawer lists are indexed by sprite position; a face with a shorter
                            // list skips this sprite.
                            if (spritePosition < face.drawerArrayList.size()) {
                                FaceLayer.DrawerInfo drawInfo = face.drawerArrayList.get(spritePosition);
                                drawSprite(sprite2d, drawInfo);
                            }
                        }
                    } else {    // singleton = 1,识别到多张人脸时绘制一张贴纸
                        FaceLayer.DetectedFace face = detectedFaces.get(0);
                        if (face.drawerArrayList != null && spritePosition < face.drawerArrayList.size()) {
                            FaceLayer.DrawerInfo drawInfo = face.drawerArrayList.get(spritePosition);
                            drawSprite(sprite2d, drawInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Direction -1.0 on the first face marks a placeholder face rather than a detected one.
     */
    private boolean isFakeFace(ArrayList<FaceLayer.DetectedFace> detectedFaces) {
        return detectedFaces !=null && detectedFaces.size() >0 && detectedFaces.get(0).direction == -1.0f;
    }

    /**
     * Loads layout JSON from assets for built-in ids and from the sdcard otherwise; id 0 clears
     * the bean. On a parse exception it returns early, leaving spriteList and firstFrameTime as
     * they were. Every new sprite shares rectangleDrawable.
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
                Sprite2d sprite2d = new Sprite2d(rectangleDrawable);
                spriteList.add(sprite2d);
            }
        }

        // Zero makes the next updateTexture call with faces stamp a new start time.
        firstFrameTime = 0;
    }

    /**
     * Returns true with timing reset when no face is present and false when no valid bean is
     * selected. Otherwise it advances each item's frame, gets that frame's bitmap size and updates
     * every face's drawer info for the item.
     */
    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> detectedFaces, boolean useCCES) {
        if (!isFakeFace(detectedFaces) &&  (detectedFaces == null || detectedFaces.size() <= 0)) {
            firstFrameTime = 0;
            return true;
        }

        if (!validateFB()) {
            return false;
        }

        // The start time is taken on the first call that sees faces after a reset.
        if (firstFrameTime <= 0) {
            firstFrameTime = SystemClock.uptimeMillis();
        }

        for (int i = 0; i < selectedFB.itemList.size(); i++) {
            FaceBean.Item item = selectedFB.itemList.get(i);
            updateFrameIndex(item);

            int bitmapW = 0, bitmapH = 0;
            // Local stickers decode the bitmap each time to read its size. Cloud sizes are cached
            // under "stickerId/folder/frame" in an LRU of 100 entries, so repeated frames skip the
            // sdcard read.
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

            // Each face gets its own drawer info for this item, computed from the same bitmap
            // size.
            for (FaceLayer.DetectedFace face : detectedFaces) {
                updateDrawerInfo(item, face, bitmapW, bitmapH, useCCES);
            }
        }

        // Marks drawer info as updated after all items and faces are processed.
        setHasUpdatedDrawerInfo();
        return true;
    }


    /**
     * A bean counts as valid only with at least one item.
     */
    @Override
    boolean validateFB() {
        return selectedFB != null
                && selectedFB.itemList != null
                && selectedFB.itemList.size() > 0;
    }

    /**
     * Drops the sprites but keeps selectedFB, so onDrawProcess needs a new selectFaceBean before
     * it can draw again.
     */
    @Override
    void clearFaceBean() {
        if (spriteList != null) {
            spriteList.clear();
        }
    }

    public void setErrorReporter(ResultListener reporter) {
        mErrorReporter = reporter;
    }
}
