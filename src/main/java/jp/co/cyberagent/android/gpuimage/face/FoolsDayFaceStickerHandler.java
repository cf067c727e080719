/*
 * Draws two sticker sets on detected faces. With exactly one face, only the fools' day set is
 * placed on it; with several, one randomly picked face gets the normal set and every other face
 * gets the fools' day set. selectFaceBean parses both sets and builds one sprite per item, and
 * updateTexture advances frames and fills each face's drawers. onDrawProcess then uploads changed
 * frames as textures and draws each sprite with its drawer. The pick is stored in mNormalFaceIndex
 * and redrawn only when the face count changes, so updateTexture must run on a face list before
 * onDrawProcess draws it.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

public class FoolsDayFaceStickerHandler extends FaceStickerBaseHandler{
    public static final String TYPE = "fool";

    /**
     * One sprite per bean item, built in selectFaceBean. Sprite i draws item i of the matching
     * bean, so each list must stay as long as its bean's item list.
     */
    private ArrayList<Sprite2d> mNormalStickerSpriteList;
    private ArrayList<Sprite2d> mFoolsDayStickerSpriteList;

    private FaceBean mNormalStickerFaceBean;
    private FaceBean mFoolsDayStickerFaceBean;

    /**
     * Position, in the current face list, of the face that gets the normal set. It is chosen in
     * updateTexture and reused by onDrawProcess.
     */
    int mNormalFaceIndex;
    /**
     * Face count at the last pick, starting at 0. The pick is redrawn only when the count changes,
     * so the same face keeps the normal set while the count holds. The single-face path never
     * updates it.
     */
    private int mCurrentFaceCount;

    @Override
    public void reset() {

    }

    @Override
    public void release() {

    }

    @Override
    public void selectFaceBean(int index) {
        // With index 0 nothing is parsed and both beans keep their previous values. Any other
        // index parses the strings returned by getFaceJsonFromSdcard as JSON into the two beans.
        super.selectFaceBean(index);

        try {
            Gson gson = new Gson();

            if (index != 0) {
                String filePath = getFaceJsonFromSdcard(index, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME);
                mNormalStickerFaceBean = gson.fromJson(filePath, FaceBean.class);

                filePath = getFaceJsonFromSdcard(index, FaceStickerConfig.CLOUD_LAYOUT_1_FILE_NAME);
                mFoolsDayStickerFaceBean = gson.fromJson(filePath, FaceBean.class);
            }


        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure returns before the sprite lists are rebuilt and before
            // firstFrameTime is reset.
            return;
        }

        if (mNormalStickerFaceBean != null) {
            if (mNormalStickerSpriteList == null) {
                mNormalStickerSpriteList = new ArrayList<Sprite2d>();
            }
            mNormalStickerSpriteList.clear();

            for(int i = 0; i < mNormalStickerFaceBean.itemList.size(); i++) {
                // Each sprite shares the inherited rectangleDrawable; its texture is assigned
                // later in onDrawProcess.
                Sprite2d item = new Sprite2d(rectangleDrawable);
                mNormalStickerSpriteList.add(item);
            }

        }

        if (mFoolsDayStickerFaceBean != null) {
            if (mFoolsDayStickerSpriteList == null) {
                mFoolsDayStickerSpriteList = new ArrayList<Sprite2d>();
            }
            mFoolsDayStickerSpriteList.clear();


            for(int i = 0; i < mFoolsDayStickerFaceBean.itemList.size(); i++) {
                Sprite2d item = new Sprite2d(rectangleDrawable);
                mFoolsDayStickerSpriteList.add(item);
            }

        }

        // Clearing the start time makes the next updateTexture call take a new one from
        // uptimeMillis.
        firstFrameTime = 0;
    }

    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> faceArray, boolean isCameraCapture) {
        if (faceArray == null || faceArray.size() <= 0) {
            // With no faces, the start time is cleared so the next frame with a face takes a fresh
            // one. The method returns true, unlike the failed bean check below.
            firstFrameTime = 0;

            return true;
        }

        // Both beans must be loaded; otherwise no drawer is updated and the method returns false.
        if (!validateFB()) {
            return false;
        }

        if (firstFrameTime <= 0) {
            firstFrameTime = SystemClock.uptimeMillis();
        }

        int faceCount = faceArray.size();

        if (faceArray.size() > 0) {
            // With a single face, only the fools' day items are laid out, on face 0; the normal
            // items are not advanced.
            if (faceArray.size() == 1 && mFoolsDayStickerFaceBean != null) {
                for (int i = 0; i < mFoolsDayStickerFaceBean.itemList.size(); i++) {
                    FaceBean.Item item = mFoolsDayStickerFaceBean.itemList.get(i);

                    updateFrameIndex(item);

                    Bitmap bitmap = getTextureBitmap(item);
                    if (bitmap != null) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();

                        updateDrawerInfo(item, faceArray.get(0), w, h, isCameraCapture);
                    }
                }

            } else {
                // One randomly chosen face gets the normal sticker, all others get the fools' day sticker.
                ArrayList<FaceLayer.DetectedFace> list = new ArrayList<FaceLayer.DetectedFace>();
                // Works on a copy so the removal below leaves the caller's faceArray unchanged.
                list.addAll(faceArray);

                if (faceCount != mCurrentFaceCount) {
                    mCurrentFaceCount = faceCount;
                    // Math.random() is in [0,1), so the index falls in 0..faceCount-1. For
                    // example, 3 faces and 0.7 give (int) 2.1 = 2.
                    mNormalFaceIndex = (int) (Math.random() * faceCount);
                }

                if (mNormalStickerFaceBean != null) {
                    for (int i = 0; i < mNormalStickerFaceBean.itemList.size(); i++) {
                        FaceBean.Item item = mNormalStickerFaceBean.itemList.get(i);
                        updateFrameIndex(item);

                        Bitmap bitmap = getTextureBitmap(item);
                        if (bitmap != null) {
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();


                            updateDrawerInfo(item, list.get(mNormalFaceIndex), w, h, isCameraCapture);
                        }
                    }

                }

                // Removes the picked face from the copy, so every remaining face gets each fools'
                // day item.
                list.remove(mNormalFaceIndex);

                if (mFoolsDayStickerFaceBean != null) {
                    for (int i = 0; i < mFoolsDayStickerFaceBean.itemList.size(); i++) {
                        FaceBean.Item item = mFoolsDayStickerFaceBean.itemList.get(i);
                        updateFrameIndex(item);

                        Bitmap bitmap = getTextureBitmap(item);
                        if (bitmap != null) {
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();

                            for(int faceIndex = 0; faceIndex < list.size(); faceIndex++) {
                                updateDrawerInfo(item, list.get(faceIndex), w, h, isCameraCapture);
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> list) {
        // This method splits by face count the same way updateTexture does and reads the same
        // mNormalFaceIndex.
        if (list == null || list.size() <= 0) {
            return;
        }

        int faceCount = 0;

        if (list != null) {
            faceCount= list.size();
        }

        if (list == null || faceCount <= 0) {
            return;
        }

        if (faceCount == 1 && mFoolsDayStickerSpriteList != null && mFoolsDayStickerFaceBean != null) {
            for(int itemIndex = 0; itemIndex < mFoolsDayStickerSpriteList.size(); itemIndex++) {
                Sprite2d itemSprite = mFoolsDayStickerSpriteList.get(itemIndex);
                FaceBean.Item item = mFoolsDayStickerFaceBean.itemList.get(itemIndex);

                // The texture is reloaded only when the item's frame changed since the last
                // upload. lastFrame advances only after a successful load, so a missing bitmap
                // skips this item now and retries on the next draw.
                if (item.currentFrame != item.lastFrame) {
                    Bitmap bitmap = getTextureBitmap(item);

                    if (bitmap != null) {
                        int texture = GlUtil.loadTextureNoFlip(bitmap, itemSprite.getTexture(), false);

                        itemSprite.setTexture(texture);

                        item.lastFrame = item.currentFrame;
                    } else{
                        continue;
                    }
                }

                // A texture id of -1 is treated as not yet loaded. The bound check skips items for
                // which the face has no drawer.
                if (itemSprite.getTexture() != -1) {
                    if (itemIndex < list.get(0).drawerArrayList.size()) {
                        FaceItemDrawer drawer = list.get(0).drawerArrayList.get(itemIndex);

                        drawSprite(itemSprite, drawer);
                    }
                }
            }

        } else {
            // This branch reads both sprite lists and beans without null checks. It expects
            // selectFaceBean to have built them and updateTexture to have set mNormalFaceIndex for
            // this face count.
            ArrayList<FaceLayer.DetectedFace> faceList = new ArrayList<FaceLayer.DetectedFace>();
            faceList.addAll(list);


            for(int itemIndex = 0; itemIndex < mNormalStickerSpriteList.size(); itemIndex++) {
                Sprite2d itemSprite = mNormalStickerSpriteList.get(itemIndex);
                FaceBean.Item item = mNormalStickerFaceBean.itemList.get(itemIndex);

                if (item.currentFrame != item.lastFrame) {
                    Bitmap bitmap = getTextureBitmap(item);

                    if (bitmap != null) {
                        int texture = GlUtil.loadTextureNoFlip(bitmap, itemSprite.getTexture(), false);

                        itemSprite.setTexture(texture);

                        item.lastFrame = item.currentFrame;
                    } else{
                        continue;
                    }
                }

                if (itemSprite.getTexture() != -1) {
                    FaceLayer.DetectedFace face = faceList.get(mNormalFaceIndex);

                    if (itemIndex < face.drawerArrayList.size()) {
                        FaceItemDrawer drawer = face.drawerArrayList.get(itemIndex);

                        drawSprite(itemSprite, drawer);
                    }
                }
            }

            // Drops the picked face from the copy, leaving only the faces that get the fools' day
            // set.
            faceList.remove(mNormalFaceIndex);

            for(int itemIndex = 0; itemIndex < mFoolsDayStickerSpriteList.size(); itemIndex++) {
                Sprite2d itemSprite = mFoolsDayStickerSpriteList.get(itemIndex);
                FaceBean.Item item = mFoolsDayStickerFaceBean.itemList.get(itemIndex);

                if (item.currentFrame != item.lastFrame) {
                    Bitmap bitmap = getTextureBitmap(item);

                    if (bitmap != null) {
                        int texture = GlUtil.loadTextureNoFlip(bitmap, itemSprite.getTexture(), false);

                        itemSprite.setTexture(texture);

                        item.lastFrame = item.currentFrame;
                    } else{
                        continue;
                    }
                }

                if (itemSprite.getTexture() != -1) {
                    // Each fools' day sprite is drawn once per remaining face, with that face's
                    // drawer at the same item index.
                    for (int faceIndex = 0; faceIndex < faceList.size(); faceIndex++) {
                        FaceLayer.DetectedFace face = faceList.get(faceIndex);

                        if (itemIndex < face.drawerArrayList.size()) {
                            FaceItemDrawer drawer = face.drawerArrayList.get(itemIndex);

                            drawSprite(itemSprite, drawer);
                        }
                    }

                }
            }
        }
    }

    @Override
    boolean validateFB() {
        // updateTexture stops early unless both beans are present.
        return mNormalStickerFaceBean != null && mFoolsDayStickerFaceBean != null;
    }

    @Override
    void clearFaceBean() {
        // Drops both beans and empties the sprite lists. The list objects are kept and reused by
        // the next selectFaceBean.
        mFoolsDayStickerFaceBean = null;
        mNormalStickerFaceBean = null;

        if (mNormalStickerSpriteList != null) {
            mNormalStickerSpriteList.clear();
        }

        if (mFoolsDayStickerSpriteList != null) {
            mFoolsDayStickerSpriteList.clear();
        }
    }
}
