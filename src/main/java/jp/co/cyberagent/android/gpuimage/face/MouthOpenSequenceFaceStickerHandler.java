/*
 * Drives a mouth-triggered sticker for one face as a small state machine. Opening the mouth plays
 * a forward frame sequence, which then holds on its last frame; closing and reopening the mouth
 * plays a second, reverse sequence, after which the sticker waits for the mouth to close before it
 * can start over. A resident default layer is positioned and drawn under the animation in every
 * state. selectFaceBean parses three FaceBean layouts and builds one Sprite2d per item;
 * updateTexture advances frames, positions and mouth flags each frame, and onDrawProcess draws the
 * matching layers and applies the state change that updateTexture flagged.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

/**
 * <p>
 * 动态贴纸张嘴序列类型
 * </p>
 */
public class MouthOpenSequenceFaceStickerHandler extends FaceStickerBaseHandler {
    private static final boolean ENABLE_LOG = true;
    /**
     * Values of mCurrentType: INIT waits for an open mouth, NORMAL plays the forward bean,
     * NORMAL_FINISH holds its last frame, REVERSE plays the second bean, and REVERSE_FINISH waits
     * for the mouth to close. TYPE_NORMAL_DEFAULT is never stored in mCurrentType; it only selects
     * the default-layer branch of processFaceDrawerByFrameTime.
     */
    private static final int TYPE_INIT = 0;
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_REVERSE = 2;
    private static final int TYPE_NORMAL_FINISH = 3;
    private static final int TYPE_NORMAL_DEFAULT = 4;
    private static final int TYPE_REVERSE_FINISH = 5;
    /**
     * Only key 0 is ever loaded, animated and drawn, so any face after the first in facePoints is
     * skipped in both updateTexture and onDrawProcess.
     */
    private static final int FACE_COUNT = 1;
    public static final String TYPE = "mouth_open_sequence";
    /**
     * 正序播放
     */
    private final SparseArray<FaceBean> mMouthOpenBeanHashMap = new SparseArray<>();
    /**
     * 逆序播放
     */
    private final SparseArray<FaceBean> mMouthOpenTwoBeanHashMap = new SparseArray<>();
    /**
     * 常驻默认贴纸
     */
    private final SparseArray<FaceBean> mMouthOpenDefaultBeanHashMap = new SparseArray<>();
    /**
     * Each list holds one Sprite2d per item of the bean under the same key, so sprite j always
     * draws item j of that bean.
     */
    private final SparseArray<ArrayList<Sprite2d>> mMouthOpenSpriteHashMap = new SparseArray<>();
    private final SparseArray<ArrayList<Sprite2d>> mMouthOpenTwoSpriteHashMap = new SparseArray<>();
    private final SparseArray<ArrayList<Sprite2d>> mMouthDefaultSpriteHashMap = new SparseArray<>();

    /**
     * 上一次的嘴巴状态(闭合？)
     */
    private final SparseBooleanArray mMouthPreviousCloseStateMap = new SparseBooleanArray(FACE_COUNT);
    private final SparseBooleanArray mMouthPreviousTimeStateMap = new SparseBooleanArray(FACE_COUNT);
    /**
     * Face count seen by the last updateTexture call that had faces; reset to 0 by reset and
     * clearFaceBean and compared in resetFaceState.
     */
    private int mPreviousFaceCount = 0;
    /**
     * INIT to NORMAL and REVERSE_FINISH to INIT are switched in updateTexture; the other three
     * moves happen in onDrawProcess, after the frame is drawn, once a mChange flag below is set.
     */
    private int mCurrentType = TYPE_INIT;

    /**
     * 动画播放中，不再重置起始时间
     */
    private boolean mControlAnimStart = false;
    /**
     * 正序动画结束，切换到正序结束状态
     */
    private boolean mChangeNormalTypeToNormalFinish = false;
    /**
     * 正序结束后再次张嘴，切换到逆序状态
     */
    private boolean mChangeNormalFinishTypeToReverseType = false;
    /**
     * 逆序动画结束，切换到逆序结束状态
     */
    private boolean mChangeReverseToNormalType = false;
    /**
     * 动画播放到最后一帧
     */
    private boolean bOpenAnimEnd = false;
    /**
     * 曾经闭过嘴
     */
    private boolean mEverCloseMouth = false;

    /**
     * Beans and sprite lists stay empty until selectFaceBean is called, so validateFB fails and
     * updateTexture returns false until then.
     */
    public MouthOpenSequenceFaceStickerHandler() {
    }

    @Override
    public void selectFaceBean(int index) {
        // The base class handles the selection first; the three layouts here are then read for the
        // same index.
        super.selectFaceBean(index);
        try {
            Gson gson = new Gson();
            // Index 0 loads nothing, so the maps keep their previous contents, yet initSpriteList
            // still rebuilds sprites from them.
            if (index != 0) {
                for (int i = 0; i < FACE_COUNT; i++) {
                    // Forward (open) sequence; Gson returns null for a null JSON string, and a
                    // null bean later gets no sprite list.
                    FaceBean faceBean = gson.fromJson(getFaceJsonFromSdcard(index, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME), FaceBean.class);
                    mMouthOpenBeanHashMap.put(i, faceBean);

                    // Reverse sequence played after the mouth closes and reopens.
                    FaceBean twoFaceBean = gson.fromJson(getFaceJsonFromSdcard(index, FaceStickerConfig.CLOUD_LAYOUT_1_FILE_NAME), FaceBean.class);
                    mMouthOpenTwoBeanHashMap.put(i, twoFaceBean);

                    // Resident layer drawn under the animation in every state.
                    FaceBean defaultFaceBean = gson.fromJson(getFaceJsonFromSdcard(index, FaceStickerConfig.CLOUD_LAYOUT_2_FILE_NAME), FaceBean.class);
                    mMouthOpenDefaultBeanHashMap.put(i, defaultFaceBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure returns before initSpriteList, so beans already put in this call
            // have no matching sprites yet.
            return;
        }

        initSpriteList();
    }

    /**
     * Builds sprites sized to each bean's itemList so indices line up with items; put replaces any
     * older list under the same key. All sprites share rectangleDrawable as geometry.
     */
    private void initSpriteList() {
        for (int i = 0; i < FACE_COUNT; i++) {
            ArrayList<Sprite2d> sprite2DArrayList = new ArrayList<>();
            FaceBean faceBean = mMouthOpenBeanHashMap.get(i);
            if (faceBean != null) {
                for (int j = 0; j < faceBean.itemList.size(); j++) {
                    Sprite2d sprite2d = new Sprite2d(rectangleDrawable);
                    sprite2DArrayList.add(sprite2d);
                }
                mMouthOpenSpriteHashMap.put(i, sprite2DArrayList);
            }
            ArrayList<Sprite2d> sprite2DArrayListTwo = new ArrayList<>();
            FaceBean twoFaceBean = mMouthOpenTwoBeanHashMap.get(i);
            if (twoFaceBean != null) {
                for (int j = 0; j < twoFaceBean.itemList.size(); j++) {
                    Sprite2d sprite2d = new Sprite2d(rectangleDrawable);
                    sprite2DArrayListTwo.add(sprite2d);
                }
                mMouthOpenTwoSpriteHashMap.put(i, sprite2DArrayListTwo);
            }
            ArrayList<Sprite2d> sprite2DArrayListDefault = new ArrayList<>();
            FaceBean defaultFaceBean = mMouthOpenDefaultBeanHashMap.get(i);
            if (defaultFaceBean != null) {
                for (int j = 0; j < defaultFaceBean.itemList.size(); j++) {
                    Sprite2d sprite2d = new Sprite2d(rectangleDrawable);
                    sprite2DArrayListDefault.add(sprite2d);
                }
                mMouthDefaultSpriteHashMap.put(i, sprite2DArrayListDefault);
            }
            // Starts each face as not closed, so in NORMAL_FINISH a close must be seen before an
            // open can trigger the reverse play.
            mMouthPreviousCloseStateMap.put(i, false);
        }
    }

    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> facePoints, boolean flip) {
        // With no faces the whole state machine is reset, so a face that reappears starts again
        // from INIT.
        if (facePoints != null && facePoints.size() > 0) {
            // Returning false tells the caller nothing could be prepared because the forward or
            // reverse data is missing.
            if (validateFB()) {
                final int faceCount = facePoints.size();
                mPreviousFaceCount = faceCount;
                for (int i = 0; i < faceCount; i++) {
                    FaceLayer.DetectedFace detectedFace = facePoints.get(i);
                    if (i < FACE_COUNT) {
                        FaceBean defaultFaceBean = mMouthOpenDefaultBeanHashMap.get(i);
                        // The default layer is positioned every frame in every state; this case
                        // ignores the time passed here and uses 0.
                        processFaceDrawerByFrameTime(defaultFaceBean, detectedFace, flip, defaultFaceBean.firstFrameTime , TYPE_NORMAL_DEFAULT);

                        //显示开嘴动画前准备
                        //张嘴时切换到正序类型
                        if (mCurrentType == TYPE_INIT) {
                            // A closed mouth in INIT returns straight away; the default layer
                            // above is already prepared for drawing.
                            if (detectedFace.isMouthOpened) {
                                mCurrentType = TYPE_NORMAL;
                            } else {
                                return true;
                            }
                        } else if (mCurrentType == TYPE_NORMAL) {
                            //显示正序动画
                            bOpenAnimEnd = false;
                            // Clears any leftover REVERSE-to-REVERSE_FINISH request so the draw
                            // pass after this update cannot skip the forward play.
                            mChangeReverseToNormalType = false;
                            FaceBean faceBean = mMouthOpenBeanHashMap.get(i);
                            // Both branches keep the per-face close state current while the
                            // forward play runs, and a close marks mEverCloseMouth.
                            if (detectedFace.isMouthOpened) {
                                if (mMouthPreviousCloseStateMap.get(i)) {
                                    mMouthPreviousCloseStateMap.put(i, false);
                                }
                            } else {
                                mEverCloseMouth = true;
                                if (!mMouthPreviousCloseStateMap.get(i)) {
                                    mMouthPreviousCloseStateMap.put(i, true);
                                }
                            }
                            // mControlAnimStart stays true while frames are mid-sequence, so the
                            // clock is set to now only on the first frame of a play or after a
                            // play reached its last frame, which restarts it.
                            if (!mControlAnimStart) {
                                faceBean.firstFrameTime = SystemClock.uptimeMillis();
                            }
                            processFaceDrawerByFrameTime(faceBean, detectedFace, flip, faceBean.firstFrameTime , TYPE_NORMAL);
                        } else if (mCurrentType == TYPE_REVERSE) {
                            bOpenAnimEnd = false;
                            // Consumes the NORMAL_FINISH-to-REVERSE request that brought the state
                            // here.
                            mChangeNormalFinishTypeToReverseType = false;
                            FaceBean faceBean = mMouthOpenTwoBeanHashMap.get(i);
                            if (detectedFace.isMouthOpened) {
                                if (mMouthPreviousCloseStateMap.get(i)) {
                                    mMouthPreviousCloseStateMap.put(i, false);
                                }
                            } else {
                                mEverCloseMouth = true;
                                if (!mMouthPreviousCloseStateMap.get(i)) {
                                    mMouthPreviousCloseStateMap.put(i, true);
                                }
                            }
                            // When entering from NORMAL_FINISH the forward play ended with
                            // mControlAnimStart false, so the reverse sequence normally starts its
                            // clock on this frame.
                            if (!mControlAnimStart) {
                                faceBean.firstFrameTime = SystemClock.uptimeMillis();
                            }
                            processFaceDrawerByFrameTime(faceBean, detectedFace, flip, faceBean.firstFrameTime , TYPE_REVERSE);
                        } else if (mCurrentType == TYPE_NORMAL_FINISH) {
                            bOpenAnimEnd = false;
                            // Consumes the NORMAL-to-NORMAL_FINISH request so it does not fire
                            // again.
                            mChangeNormalTypeToNormalFinish = false;
                            FaceBean faceBean = mMouthOpenBeanHashMap.get(i);
                            // The reverse request is raised only on an open that follows a
                            // recorded close; a mouth kept open since the forward play ended does
                            // nothing.
                            if (detectedFace.isMouthOpened) { // MouthOpenStart, 张嘴
                                if (mMouthPreviousCloseStateMap.get(i)) {
                                    mMouthPreviousCloseStateMap.put(i, false);
                                    if (!mChangeNormalFinishTypeToReverseType) { // 开始逆序动画
                                        mChangeNormalFinishTypeToReverseType = true;
                                    }
                                }
                            } else { // MouthCloseStart, 嘴闭上
                                mEverCloseMouth = true;
                                if (!mMouthPreviousCloseStateMap.get(i)) {
                                    mMouthPreviousCloseStateMap.put(i, true);
                                }
                            }
                            // 0 is passed because this case pins the first item to its last frame
                            // regardless of time.
                            processFaceDrawerByFrameTime(faceBean, detectedFace, flip, 0 , TYPE_NORMAL_FINISH);
                        } else if (mCurrentType == TYPE_REVERSE_FINISH) {
                            // While the mouth stays open after the reverse play nothing moves;
                            // only a close returns to INIT, so the next open starts a fresh
                            // forward play.
                            if (detectedFace.isMouthOpened) {
                                return true;
                            } else {
                                mCurrentType = TYPE_INIT;
                            }
                        }
                    }
                }
            } else {
                return false;
            }
        } else {
            reset();
        }
        return true;
    }

    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> facePoints) {
        // Runs on the same facePoints as updateTexture and reads the frame indices and flags it
        // set; the state switch at the end of each branch only affects later frames.
        if (facePoints != null && facePoints.size() > 0) {
            final int faceCount = facePoints.size();
            for (int i = 0; i < faceCount; i++) {
                FaceLayer.DetectedFace detectedFace = facePoints.get(i);
                if (i < FACE_COUNT) {
                    FaceBean defaultFaceBean = mMouthOpenDefaultBeanHashMap.get(i);
                    ArrayList<Sprite2d> sprite2DArrayListDefault = mMouthDefaultSpriteHashMap.get(i);
                    // Both waiting states draw only the resident layer.
                    if (mCurrentType == TYPE_INIT || mCurrentType == TYPE_REVERSE_FINISH) {
                        drawStickerGraphByFrameTime(defaultFaceBean, sprite2DArrayListDefault, detectedFace);
                    } else if (mCurrentType == TYPE_NORMAL) {
                        FaceBean faceBean = mMouthOpenBeanHashMap.get(i);
                        // A fresh composite bean is built each frame; ArrayList.addAll copies item
                        // references, so lastFrame updates made while drawing land on the original
                        // items.
                        FaceBean faceBeanCopy = new FaceBean();
                        faceBeanCopy.itemList = new ArrayList<>();
                        faceBeanCopy.itemList.addAll(defaultFaceBean.itemList);
                        faceBeanCopy.itemList.addAll(faceBean.itemList);
                        ArrayList<Sprite2d> sprite2DArrayList = mMouthOpenSpriteHashMap.get(i);
                        ArrayList<Sprite2d> sprite2DArrayListDefaultCopy = mMouthDefaultSpriteHashMap.get(i);
                        ArrayList<Sprite2d> sprite2DArrayListCopy = new ArrayList<>();
                        sprite2DArrayListCopy.addAll(sprite2DArrayListDefaultCopy);
                        // Sprites are concatenated in the same default-then-animation order as the
                        // items, keeping index j aligned between the two lists.
                        sprite2DArrayListCopy.addAll(sprite2DArrayList); // 常驻贴纸先画，动画贴纸画在其上
                        drawStickerGraphByFrameTime(faceBeanCopy, sprite2DArrayListCopy, detectedFace);
                        // Set by processFaceDrawerByFrameTime when the forward play reached its
                        // last frame.
                        if (mChangeNormalTypeToNormalFinish) {
                            mCurrentType = TYPE_NORMAL_FINISH;
                        }
                    } else if (mCurrentType == TYPE_REVERSE) {
                        FaceBean faceBean = mMouthOpenTwoBeanHashMap.get(i);
                        FaceBean faceBeanCopy = new FaceBean();
                        faceBeanCopy.itemList = new ArrayList<>();
                        faceBeanCopy.itemList.addAll(defaultFaceBean.itemList);
                        faceBeanCopy.itemList.addAll(faceBean.itemList);
                        ArrayList<Sprite2d> sprite2DArrayListTwo = mMouthOpenTwoSpriteHashMap.get(i);
                        ArrayList<Sprite2d> sprite2DArrayListDefaultCopy = mMouthDefaultSpriteHashMap.get(i);
                        ArrayList<Sprite2d> sprite2DArrayListCopy = new ArrayList<>();
                        sprite2DArrayListCopy.addAll(sprite2DArrayListDefaultCopy);
                        sprite2DArrayListCopy.addAll(sprite2DArrayListTwo);
                        drawStickerGraphByFrameTime(faceBeanCopy, sprite2DArrayListCopy, detectedFace);
                        // Set only when the reverse play ended and the mouth had closed at some
                        // point since the forward play ended.
                        if (mChangeReverseToNormalType) {
                            mCurrentType = TYPE_REVERSE_FINISH;
                        }
                    } else if (mCurrentType == TYPE_NORMAL_FINISH) {
                        // The forward bean is drawn again here, with the item that updateTexture
                        // pinned to its final frame.
                        FaceBean faceBean = mMouthOpenBeanHashMap.get(i);
                        FaceBean faceBeanCopy = new FaceBean();
                        faceBeanCopy.itemList = new ArrayList<>();
                        faceBeanCopy.itemList.addAll(defaultFaceBean.itemList);
                        faceBeanCopy.itemList.addAll(faceBean.itemList);
                        ArrayList<Sprite2d> sprite2DArrayList = mMouthOpenSpriteHashMap.get(i);
                        ArrayList<Sprite2d> sprite2DArrayListDefaultCopy = mMouthDefaultSpriteHashMap.get(i);
                        ArrayList<Sprite2d> sprite2DArrayListCopy = new ArrayList<>();
                        sprite2DArrayListCopy.addAll(sprite2DArrayListDefaultCopy);
                        sprite2DArrayListCopy.addAll(sprite2DArrayList);
                        drawStickerGraphByFrameTime(faceBeanCopy, sprite2DArrayListCopy, detectedFace);
                        // Set in updateTexture when the mouth reopened after a close.
                        if (mChangeNormalFinishTypeToReverseType) {
                            mCurrentType = TYPE_REVERSE;
                        }
                    }
                }
            }
        }
    }

    @Override
    boolean validateFB() {
        // Requires both animated beans and their sprite lists; the default layer maps are not part
        // of the check.
        return mMouthOpenBeanHashMap != null && mMouthOpenBeanHashMap.size() > 0
                && mMouthOpenSpriteHashMap != null && mMouthOpenSpriteHashMap.size() > 0
                && mMouthOpenTwoBeanHashMap != null && mMouthOpenTwoBeanHashMap.size() > 0
                && mMouthOpenTwoSpriteHashMap != null && mMouthOpenTwoSpriteHashMap.size() > 0;
    }

    @Override
    void clearFaceBean() {
        // Forward and reverse beans and sprites are dropped and the state machine returns to INIT,
        // so validateFB fails until beans are selected again.
        if (mMouthOpenBeanHashMap != null) {
            mMouthOpenBeanHashMap.clear();
        }
        if (mMouthOpenTwoBeanHashMap != null) {
            mMouthOpenTwoBeanHashMap.clear();
        }
        if (mMouthOpenTwoSpriteHashMap != null) {
            mMouthOpenTwoSpriteHashMap.clear();
        }
        if (mMouthOpenSpriteHashMap != null) {
            mMouthOpenSpriteHashMap.clear();
        }
        mPreviousFaceCount = 0;
        mCurrentType = TYPE_INIT;
        mChangeNormalTypeToNormalFinish = false;
        mChangeNormalFinishTypeToReverseType = false;
        mChangeReverseToNormalType = false;
        bOpenAnimEnd = false;
        mEverCloseMouth = false;
    }

    @Override
    public void release() {
    }

    @Override
    public void reset() {
        // Keys were put as 0 to FACE_COUNT - 1, so a position below size() is also a valid key for
        // get.
        for (int i = 0; i < mMouthOpenBeanHashMap.size(); i++) {
            mMouthOpenBeanHashMap.get(i).firstFrameTime = 0;
        }
        for (int i = 0; i < mMouthOpenTwoBeanHashMap.size(); i++) {
            mMouthOpenTwoBeanHashMap.get(i).firstFrameTime = 0;
        }
        // Marking every face as open again means a fresh close is needed before NORMAL_FINISH can
        // request the reverse play.
        for (int i = 0; i < mMouthPreviousCloseStateMap.size(); i++) {
            mMouthPreviousCloseStateMap.put(i, false);
        }
        for (int i = 0; i < mMouthPreviousTimeStateMap.size(); i++) {
            mMouthPreviousTimeStateMap.put(i, false);
        }
        mCurrentType = TYPE_INIT;
        // With mControlAnimStart false, the next forward or reverse update restarts its clock at
        // the current uptime.
        mControlAnimStart = false;
        mChangeNormalTypeToNormalFinish = false;
        mChangeNormalFinishTypeToReverseType = false;
        mChangeReverseToNormalType = false;
        bOpenAnimEnd = false;
        mEverCloseMouth = false;
        mPreviousFaceCount = 0;
    }

    /**
     * Advances frame indices and updates drawer placement for the bean's items, choosing behaviour
     * by from. The default case stops at the first missing bitmap, leaving later items
     * unpositioned, while the animated cases skip only that item.
     */
    private void processFaceDrawerByFrameTime(FaceBean faceBean, FaceLayer.DetectedFace points, boolean flip, long firstFrameTime , int from) {
        switch (from) {
            case TYPE_NORMAL_DEFAULT:
                for (int j = 0; j < faceBean.itemList.size(); j++) {
                    FaceBean.Item item = faceBean.itemList.get(j);
                    // Passes 0 as the start time instead of the bean's firstFrameTime.
                    updateFrameIndexByFrameTime(item, 0);
                    Bitmap faceImage = getTextureBitmap(item);
                    if (faceImage == null) {
                        return;
                    } else {
                        updateDrawerInfo(item, points, faceImage.getWidth(), faceImage.getHeight(), flip);
                    }
                }
                break;
            case TYPE_NORMAL:
                for (int j = 0; j < faceBean.itemList.size(); j++) {
                    FaceBean.Item item = faceBean.itemList.get(j);
                    updateFrameIndexByFrameTime(item, firstFrameTime);
                    // The last frame is frameCount - 1; for example, with frameCount 12 the end is
                    // reached when currentFrame is 11.
                    if (item.currentFrame == item.frameCount - 1) {
                        // bOpenAnimEnd stays true for the rest of this pass once any item ends,
                        // but mControlAnimStart is overwritten by each item, so the last item
                        // decides whether the clock restarts.
                        bOpenAnimEnd = true;
                        mControlAnimStart = false;
                    } else {
                        mControlAnimStart = true;
                    }
                    if (bOpenAnimEnd) {
                        // Clearing mEverCloseMouth here means the reverse play's end check counts
                        // only closes made after the forward play finished.
                        mEverCloseMouth = false;
                        // 正序播放结束，切换到正序结束状态
                        mChangeNormalTypeToNormalFinish = true;
                    }
                    Bitmap faceImage = getTextureBitmap(item);
                    if (faceImage != null) {
                        updateDrawerInfo(item, points, faceImage.getWidth(), faceImage.getHeight(), flip);
                    }
                }
                break;
            case TYPE_REVERSE:
                for (int j = 0; j < faceBean.itemList.size(); j++) {
                    FaceBean.Item item = faceBean.itemList.get(j);
                    updateFrameIndexByFrameTime(item, firstFrameTime);
                    if (item.currentFrame == item.frameCount - 1) {
                        bOpenAnimEnd = true;
                        mControlAnimStart = false;
                    } else {
                        mControlAnimStart = true;
                    }
                    // Without a close since the forward play, the end is not accepted and
                    // mControlAnimStart false restarts the reverse clock on the next update.
                    if (bOpenAnimEnd && mEverCloseMouth) {
                        mEverCloseMouth = false;
                        // 逆序播放结束且闭过嘴，切换到逆序结束状态
                        mChangeReverseToNormalType = true;
                    }
                    Bitmap faceImage = getTextureBitmap(item);
                    if (faceImage != null) {
                        updateDrawerInfo(item, points, faceImage.getWidth(), faceImage.getHeight(), flip);
                    }
                }
                break;
            case TYPE_NORMAL_FINISH:
                // Only the first item is pinned and positioned here; other items keep their last
                // frame index and are not repositioned.
                FaceBean.Item item = faceBean.itemList.get(0);
                item.currentFrame = item.frameCount - 1;
                Bitmap faceImage = getTextureBitmap(item);
                if (faceImage == null) {
                    return;
                } else {
                    updateDrawerInfo(item, points, faceImage.getWidth(), faceImage.getHeight(), flip);
                }
                break;
        }
    }

    /**
     * Pairs sprite j, item j and drawerArrayList entry j, so all three lists must be built in the
     * same order.
     */
    private void drawStickerGraphByFrameTime(FaceBean faceBean, ArrayList<Sprite2d> sprite2d, FaceLayer.DetectedFace points) {
        for (int j = 0; j < sprite2d.size(); j++) {
            Sprite2d sprite = sprite2d.get(j);
            FaceBean.Item item = faceBean.itemList.get(j);
            // When hasNoApplyBlendMode() is false every item passes; otherwise
            // mDrawNotApplyBlendModeSticker picks whether this pass draws the items whose
            // folderName matches isMatchNotApplyBlendMode or the ones that do not.
            if (item == null || TextUtils.isEmpty(item.folderName) || !hasNoApplyBlendMode()
                || (mDrawNotApplyBlendModeSticker ? isMatchNotApplyBlendMode(item.folderName)
                : !isMatchNotApplyBlendMode(item.folderName))) {
                // The texture is reloaded only when the frame index changed since the last upload,
                // so a held frame costs no upload.
                if (item.currentFrame != item.lastFrame) {
                    Bitmap faceImage = getTextureBitmap(item);
                    if (faceImage == null) {
                        continue;
                    }
                    // The current texture id is passed along with the new bitmap, and lastFrame is
                    // recorded only after the upload.
                    sprite.setTexture(GlUtil.loadTextureNoFlip(faceImage, sprite.getTexture(), false));
                    item.lastFrame = item.currentFrame;
                }

                // Sprites that never received a texture are skipped, as are indices with no drawer
                // entry for this face.
                if (sprite.getTexture() != OpenGlUtils.NO_TEXTURE) {
                    if (points.drawerArrayList != null && j < points.drawerArrayList.size()) {
                        drawSprite(sprite, points.drawerArrayList.get(j));
                    }
                }
            }
        }
    }

    /**
     * 当检测到脸数目减少时，重置数据
     */
    private void resetFaceState(int curFaceCount) {
        // mPreviousFaceCount is recorded in updateTexture, so this compares against the count from
        // the previous face update.
        if (curFaceCount < mPreviousFaceCount) {
            for (int i = 0; i >= curFaceCount; i--) {
                mMouthPreviousCloseStateMap.put(i, false);
                FaceBean faceBean = mMouthOpenBeanHashMap.get(i);
                if (faceBean != null) {
                    faceBean.firstFrameTime = 0;
                }
            }
        }
    }
}
