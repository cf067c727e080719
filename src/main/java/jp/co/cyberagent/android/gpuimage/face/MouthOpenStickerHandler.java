/*
 * Draws per-face animated stickers whose timing restarts each time a face's mouth switches between
 * open and closed. selectFaceBean parses one sticker description into as many as four separate
 * FaceBean copies, one per face slot, and initSpriteList gives every item in a slot its own
 * Sprite2d. On each frame updateTexture has to run before onDrawProcess. updateTexture tracks each
 * slot's previous mouth state and start time, advances item frames from that start time and
 * computes where items sit on the face. onDrawProcess then uploads frames that changed as textures
 * and draws them. Slot i is always used for detected face i, in list order.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

public class MouthOpenStickerHandler extends FaceStickerBaseHandler {

    private static final boolean             ENABLE_LOG          = false;

    public static final String               TYPE                = "mouth_open";

    //人脸 / 张嘴处理对象
    private final SparseArray<FaceBean>      mMouthOpenBeanHashMap =
            new SparseArray<FaceBean>();
    //人脸 Sprite2d列表
    private final SparseArray<ArrayList<Sprite2d>> mMouthOpenSpriteHashMap =
            new SparseArray<ArrayList<Sprite2d>>();

    //前一个状态是否为闭嘴,初始为false
    private final SparseBooleanArray mMouthPreviousCloseStateMap =
            new SparseBooleanArray(FACE_COUNT);
    //前一个检测的人脸个数
    private int                              mPreviousFaceCount  = 0;

    /**
     * Number of face slots that selectFaceBean fills and resetFaceState walks; it is also the
     * starting capacity of the mouth-state map.
     */
    private static final int                 FACE_COUNT          = 4;

    @Override
    public void selectFaceBean(int id) {
        super.selectFaceBean(id);
        try {
            Gson gson = new Gson();
            if (id != 0) {
                // Parsing the same JSON once per slot gives each face its own FaceBean and Item
                // objects, so one face's firstFrameTime and frame counters stay apart from another
                // face's.
                for (int count = 0; count < FACE_COUNT; count++) {
                    FaceBean faceBean = gson.fromJson(
                            getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME),
                            FaceBean.class);
                    // A null parse leaves the slot empty, and initSpriteList then builds no
                    // sprites for it.
                    if (faceBean != null) {
                        mMouthOpenBeanHashMap.put(count, faceBean);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips initSpriteList, so a parse failure leaves the sprite map as it
            // was.
            return;
        }

        initSpriteList();
    }

    private void initSpriteList() {
        if (mMouthOpenBeanHashMap.size() > 0) {
            for (int count = 0; count < FACE_COUNT; count++) {
                ArrayList<Sprite2d> drawableList = new ArrayList<Sprite2d>();
                FaceBean faceBean = mMouthOpenBeanHashMap.get(count);
                if (faceBean != null && faceBean.itemList != null) {
                    for (int i = 0; i < faceBean.itemList.size(); i++) {
                        // One sprite per item; drawStickerGraphByFrameTime pairs sprite i with
                        // item i.
                        drawableList.add(new Sprite2d(rectangleDrawable));
                    }
                    mMouthOpenSpriteHashMap.put(count, drawableList);

                    //初始状态为非闭嘴
                    mMouthPreviousCloseStateMap.put(count, false);
                }
            }
        }
    }

    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> detectedFaceList, boolean mirrorHV) {
        if (detectedFaceList != null && detectedFaceList.size() > 0) {
            // With no parsed beans and sprites there is nothing to animate, so false is returned
            // before any slot state is touched.
            if (!validateFB()) {
                return false;
            }
            int detectedFaceCount = detectedFaceList.size();

            //如果检测到的人脸数目发生变化,则需要对人脸列表的前一张嘴状态和开始时间做一个初始化
            if (mPreviousFaceCount > 0 && mPreviousFaceCount != detectedFaceCount) {
                // Runs only when a non-zero earlier count differs from this one, and
                // resetFaceState acts only on a drop. For example, going from 3 faces to 1 clears
                // slots 3, 2 and 1 and keeps slot 0's timer.
                resetFaceState(detectedFaceCount);
            }
            mPreviousFaceCount = detectedFaceCount;

            for (int i = 0; i < detectedFaceCount; i++) {
                FaceLayer.DetectedFace detectedFace = detectedFaceList.get(i);
                FaceBean faceBean = mMouthOpenBeanHashMap.get(i);

                //第一次检测到张嘴 或第一次检测到闭嘴 更新 firstFrameTime
                if (detectedFace.isMouthOpened) {
                    // A closed-to-open edge restarts the timer, so the open-mouth animation is
                    // timed from this frame.
                    if (mMouthPreviousCloseStateMap.get(i)) {
                        mMouthPreviousCloseStateMap.put(i, false);
                        faceBean.firstFrameTime = SystemClock.uptimeMillis();
                    }
                    // Covers the first open frame after a reset: the stored state is false (not
                    // closed), so no edge is seen, but the timer is still 0.
                    if (faceBean.firstFrameTime == 0) {
                        faceBean.firstFrameTime = SystemClock.uptimeMillis();
                    }
                } else {
                    // The map defaults to false, so the first closed frame after a reset also
                    // counts as an edge and starts the closed-mouth timer.
                    if (!mMouthPreviousCloseStateMap.get(i)) {
                        mMouthPreviousCloseStateMap.put(i, true);
                        faceBean.firstFrameTime = SystemClock.uptimeMillis();
                    }
                }
                // Placement for this face is computed from its slot's start time, and
                // onDrawProcess later draws from it.
                processFaceDrawerByFrameTime(faceBean, detectedFace, mirrorHV,
                        faceBean.firstFrameTime);
            }
            return true;
        } else {
            // No faces: timers and mouth states go back to their starting values so the next face
            // starts fresh, and true is returned just as with faces present.
            reset();
            return true;
        }
    }

    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> detectedFaceList) {
        if (detectedFaceList != null && detectedFaceList.size() > 0) {
            final int detectedFaceCount = detectedFaceList.size();
            for (int count = 0; count < detectedFaceCount; count++) {
                FaceLayer.DetectedFace detectedFace = detectedFaceList.get(count);
                // Drawing uses the frame indices and face drawer data prepared by updateTexture
                // for the same list.
                drawStickerGraphByFrameTime(mMouthOpenBeanHashMap.get(count),
                        mMouthOpenSpriteHashMap.get(count), detectedFace);
            }
        }
    }

    @Override
    boolean validateFB() {
        return mMouthOpenBeanHashMap.size() > 0 && mMouthOpenSpriteHashMap.size() > 0;
    }

    @Override
    void clearFaceBean() {
        // The close-state map is not cleared here; initSpriteList sets it back to false for each
        // slot it rebuilds.
        mMouthOpenBeanHashMap.clear();
        mMouthOpenSpriteHashMap.clear();
        mPreviousFaceCount = 0;
    }

    @Override
    public void reset() {
        //请求重置时，将 firstFrameTime 置为0
        for (int count = 0; count < mMouthOpenBeanHashMap.size(); count++) {
            // Keys are read as 0 to size-1, which matches how selectFaceBean fills slots from 0
            // upward.
            FaceBean faceBean = mMouthOpenBeanHashMap.get(count);
            faceBean.firstFrameTime = 0;
        }

        //前一个嘴部闭合状态置为false
        for (int index = 0; index < mMouthPreviousCloseStateMap.size(); index++) {
            mMouthPreviousCloseStateMap.put(index, false);
        }

        // A zero count makes the next updateTexture skip resetFaceState.
        mPreviousFaceCount = 0;
    }

    @Override
    public void release() {

    }

    private void processFaceDrawerByFrameTime(FaceBean faceBean, FaceLayer.DetectedFace detectedFace,
            boolean mirrorHV, long firstFrameTime) {
        for (int i = 0; i < faceBean.itemList.size(); i++) {
            final FaceBean.Item item = faceBean.itemList.get(i);
            // Items with motionType 1 are shown only while the mouth is open.
            // drawStickerGraphByFrameTime applies the same test, so a skipped item is not drawn
            // with stale placement.
            if (item.motionType == 1 && !detectedFace.isMouthOpened) {
                continue;
            }

            // The frame index is taken from firstFrameTime, so restarting that timer in
            // updateTexture is what restarts the animation.
            updateFrameIndexByFrameTime(item, firstFrameTime);
            Bitmap origin = getTextureBitmap(item);
            // The bitmap size is needed to place the item; without a bitmap the item gets no new
            // placement this frame.
            if (origin != null) {
                int bitmapWidth = origin.getWidth();
                int bitmapHeight = origin.getHeight();
                updateDrawerInfo(item, detectedFace, bitmapWidth, bitmapHeight, mirrorHV);
            }
        }
    }

    private void drawStickerGraphByFrameTime(FaceBean faceBean, ArrayList<Sprite2d> spriteArray,
            FaceLayer.DetectedFace detectedFace) {
        for (int i = 0; i < spriteArray.size(); i++) {
            Sprite2d sprite2d = spriteArray.get(i);
            FaceBean.Item item = faceBean.itemList.get(i);
            if (item.motionType == 1 && !detectedFace.isMouthOpened) {
                continue;
            }
            // When no-blend-mode stickers are set up, each call draws only one group: the matching
            // folders when mDrawNotApplyBlendModeSticker is set, and the others when it is not.
            // Two calls with the flag set differently therefore split the items between them.
            if (!TextUtils.isEmpty(item.folderName) && hasNoApplyBlendMode()) {
                boolean isMatchNoApplyBlendMode = isMatchNotApplyBlendMode(item.folderName);
                if (mDrawNotApplyBlendModeSticker) {
                    if (!isMatchNoApplyBlendMode) {
                        continue;
                    }
                } else {
                    if (isMatchNoApplyBlendMode) {
                        continue;
                    }
                }
            }

            // Uploads only when the frame changed since the last upload. lastFrame is set only
            // after a successful upload, so a missing bitmap is retried on the next frame.
            if (item.currentFrame != item.lastFrame) {
                Bitmap origin = getTextureBitmap(item);
                if (origin == null) {
                    continue;
                }
                // The sprite's current texture id is passed in, and the returned id is stored back
                // on the sprite.
                int result = GlUtil.loadTextureNoFlip(origin, sprite2d.getTexture(), false);
                sprite2d.setTexture(result);
                item.lastFrame = item.currentFrame;
            }
            // -1 means no texture has been uploaded yet. Drawer entries are matched to items by
            // the same index i.
            if (sprite2d.getTexture() != -1) {
                if (detectedFace.drawerArrayList != null
                        && i < detectedFace.drawerArrayList.size()) {
                    drawSprite(sprite2d, detectedFace.drawerArrayList.get(i));
                }
            }

        }
    }

    private void resetFaceState(int detectedFaceCount) {
        //如果人数减少：减少的人不受最新的前一张嘴状态影响
        if (detectedFaceCount < mPreviousFaceCount) {
            // Walks from the highest slot down to the new count. A rise in the count changes
            // nothing, and faces then take slots in whatever state they were last left.
            for (int index = FACE_COUNT - 1; index >= detectedFaceCount; index--) {
                mMouthPreviousCloseStateMap.put(index, false);
                FaceBean faceBean = mMouthOpenBeanHashMap.get(index);
                if (faceBean != null) {
                    faceBean.firstFrameTime = 0;
                }
            }
        }
    }
}
