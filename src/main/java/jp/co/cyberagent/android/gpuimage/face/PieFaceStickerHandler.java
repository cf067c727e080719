/*
 * Runs a two-player pie game on the detected faces. With one face it shows a tips animation; with
 * two or more it randomly picks a loser and a winner from the first two faces and steps through
 * ready, the pie throw, the loser/winner reaction and a repeating end state. selectFaceBean parses
 * one FaceBean per layout into mFaceBeanHashMap, and initSpriteList gives each item a Sprite2d in
 * mSpriteHashMap under the same key. On each frame updateTexture advances the current state's
 * frames, computes placements and sets a flag when an animation reaches its last frame.
 * onDrawProcess then draws that state and switches mCurrentType if the flag is set, and the next
 * updateTexture sees the type change and restarts the shared firstFrameTime timer.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

public class PieFaceStickerHandler extends FaceStickerBaseHandler {

    private static boolean                   DEBUG = false;

    public static String                     TYPE  = "pie_face";

    /**
     * Index in the detected face list of the face the pie hits, either 0 or 1, chosen only while
     * in TYPE_INIT.
     */
    private int                              mLoserFaceIndex;
    /**
     * Always the other of 0 and 1.
     */
    private int                              mWinnerFaceIndex;
    /**
     * Last face count seen at two or more. A change lets the loser be chosen again, but only while
     * the state is still TYPE_INIT.
     */
    private int                              mCurrentFaceCount;
    /**
     * True when the loser's face rectangle reaches further right than the other face's; it selects
     * the right-hand throw and repeat layouts instead of the left ones.
     */
    private boolean                          mIsFirstFaceOnRightSide;
    /**
     * Every bean key that initSpriteList builds sprites for; TYPE_INIT has no layout.
     */
    final private int[]                      mTypeList             = new int[] {
            TYPE_TIPS,
            TYPE_READY,
            TYPE_PIE_LEFT, TYPE_PIE_RIGHT,
            TYPE_PIE_LOSER, TYPE_PIE_WINNER, TYPE_PIE_LOSER_REPEAT, TYPE_PIE_LEFT_REPEAT,
            TYPE_PIE_RIGHT_REPEAT
    };
    /**
     * Parsed layout for each key.
     */
    final private HashMap<Integer, FaceBean> mFaceBeanHashMap      =
            new HashMap<Integer, FaceBean>();
    /**
     * Sprites for each key, one per item of the bean stored under the same key.
     */
    final private HashMap<Integer, ArrayList<Sprite2d>> mSpriteHashMap         =
            new HashMap<Integer, ArrayList<Sprite2d>>();

    /**
     * mCurrentType only ever holds TYPE_INIT, TYPE_READY, TYPE_PIE_LEFT, TYPE_PIE_LOSER and
     * TYPE_PIE_LOSER_REPEAT. The other constants only name layouts in the maps.
     */
    private static final int                 TYPE_INIT             = 0;
    private static final int                 TYPE_TIPS             = 1;
    private static final int                 TYPE_READY            = 2;
    private static final int                 TYPE_PIE_LEFT         = 3;
    private static final int                 TYPE_PIE_RIGHT        = 4;
    private static final int                 TYPE_PIE_LOSER        = 5;
    private static final int                 TYPE_PIE_WINNER       = 6;
    private static final int                 TYPE_PIE_LEFT_REPEAT  = 7;
    private static final int                 TYPE_PIE_RIGHT_REPEAT = 8;
    private static final int                 TYPE_PIE_LOSER_REPEAT = 9;

    /**
     * State used for the current frame. updateTexture moves it from TYPE_INIT to TYPE_READY, and
     * onDrawProcess makes each later move.
     */
    private int                              mCurrentType          = TYPE_INIT;

    /**
     * State whose timer is running; when it differs from mCurrentType, updateTexture restarts
     * firstFrameTime.
     */
    private int                              mPreviousType         = TYPE_INIT;
    /**
     * Face count from the previous updateTexture call, used to spot a drop from two faces.
     */
    private int                              mPreviousCount        = 0;

    /**
     * Set by updateTexture when the current state's animation reaches its last frame, and read by
     * onDrawProcess to change state after drawing.
     */
    private boolean                          mChangeReadyTypeToPlayType;
    private boolean                          mChangePlayTypeToLoserType;
    private boolean                          mChangeLoserTypeToFinalType;

    @Override
    public void selectFaceBean(int id) {
        super.selectFaceBean(id);
        // Each new sticker starts at TYPE_INIT with the timer cleared.
        reset();
        try {
            Gson gson = new Gson();
            if (id != 0) {
                FaceBean layout1 = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_LAYOUT_1_FILE_NAME),
                        FaceBean.class);
                FaceBean layout2 = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_LAYOUT_2_FILE_NAME),
                        FaceBean.class);
                FaceBean layout3 = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_LAYOUT_3_FILE_NAME),
                        FaceBean.class);
                FaceBean layout4 = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_LAYOUT_4_FILE_NAME),
                        FaceBean.class);

                FaceBean default_tip = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME),
                        FaceBean.class);
                FaceBean layout5 = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_LAYOUT_5_FILE_NAME),
                        FaceBean.class);
                // Layout files 3 and 4 are parsed a second time, so the repeat states get their
                // own FaceBean and Item objects whose frame counters are separate from those used
                // by the first throw.
                FaceBean layout6 = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_LAYOUT_3_FILE_NAME),
                        FaceBean.class);
                FaceBean layout7 = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_LAYOUT_4_FILE_NAME),
                        FaceBean.class);
                FaceBean layout8 = gson.fromJson(
                        getFaceJsonFromSdcard(id, FaceStickerConfig.CLOUD_LAYOUT_6_FILE_NAME),
                        FaceBean.class);

                // Layouts are stored only after all nine parses return without an exception, since
                // any exception returns before these puts.
                mFaceBeanHashMap.put(TYPE_TIPS, layout1);//tips
                mFaceBeanHashMap.put(TYPE_READY, layout2);//ready
                mFaceBeanHashMap.put(TYPE_PIE_LEFT, layout3);//leftwards
                mFaceBeanHashMap.put(TYPE_PIE_RIGHT, layout4);//rightwards
                // The loser reaction comes from the default file.
                mFaceBeanHashMap.put(TYPE_PIE_LOSER, default_tip);//loser
                mFaceBeanHashMap.put(TYPE_PIE_WINNER, layout5);//winner
                mFaceBeanHashMap.put(TYPE_PIE_LEFT_REPEAT, layout6);//repeat
                mFaceBeanHashMap.put(TYPE_PIE_RIGHT_REPEAT, layout7);//repeat

                mFaceBeanHashMap.put(TYPE_PIE_LOSER_REPEAT, layout8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips initSpriteList, so no sprites are built for this sticker.
            return;
        }

        initSpriteList();
        firstFrameTime = 0;
    }

    @Override
    public void reset() {
        // Back to the start of the game. The loser is chosen again on the next frame with two or
        // more faces, because a mCurrentFaceCount of 0 differs from any such count.
        mCurrentType = TYPE_INIT;
        mPreviousType = TYPE_INIT;
        firstFrameTime = 0;
        mCurrentFaceCount = 0;
        mChangePlayTypeToLoserType = false;
        mChangeReadyTypeToPlayType = false;
        mChangeLoserTypeToFinalType = false;
    }

    private void initSpriteList() {
        for (int type : mTypeList) {
            FaceBean faceBean_left = mFaceBeanHashMap.get(type);
            // Types without a parsed layout get no sprite list.
            if (faceBean_left == null || faceBean_left.itemList == null) {
                continue;
            }
            ArrayList<Sprite2d> drawableList = new ArrayList<Sprite2d>();
            for (int i = 0; i < faceBean_left.itemList.size(); i++) {
                drawableList.add(new Sprite2d(rectangleDrawable));
            }
            mSpriteHashMap.put(type, drawableList);
        }
    }

    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> detectedFaceList, boolean mirror) {
        if (detectedFaceList != null && detectedFaceList.size() > 0) {
            // Without layouts and sprites nothing can be drawn, so false is returned before any
            // state changes.
            if (!validateFB()) {
                return false;
            }

            int detectedFaceCount = detectedFaceList.size();

            // Losing a player from exactly two faces restarts the game: for example, 2 faces then
            // 1 goes back to TYPE_INIT and the tips. A drop from 3 faces to 2 does not reset.
            if (mPreviousCount == 2 && mPreviousCount > detectedFaceCount) {
                reset();
            }

            mPreviousCount = detectedFaceCount;

            if (detectedFaceCount <= 0) {
                return true;
            }

            if (detectedFaceCount == 1) {
                //初始化计时器
                if (firstFrameTime <= 0) {
                    // The tips timer starts once and keeps running across single-face frames.
                    firstFrameTime = SystemClock.uptimeMillis();
                }
                // With one face only the tips layout is advanced, anchored on face 0, and the game
                // state is left as it is.
                processFaceDrawer(mFaceBeanHashMap.get(TYPE_TIPS), detectedFaceList.get(0), mirror,
                        true);
                return true;
            }

            // Runs on the first frame with this many faces, including the first such frame after a
            // reset.
            if (detectedFaceCount != mCurrentFaceCount) {
                mCurrentFaceCount = detectedFaceCount;
                if (mCurrentType == TYPE_INIT) {
                    // Math.random() lies in [0, 1), so multiplying by 2 and truncating gives 0 or
                    // 1 with even odds. For example, 0.73 gives 1, so face 1 loses and face 0
                    // wins.
                    mLoserFaceIndex = (int) (Math.random() * 2);
                    mWinnerFaceIndex = mLoserFaceIndex == 0 ? 1 : 0;
                    // The side is fixed when the loser is chosen and is not updated if the faces
                    // later swap places.
                    mIsFirstFaceOnRightSide = isLoserOnRightSide(detectedFaceList, mLoserFaceIndex);
                }
            }

            if (detectedFaceCount >= 2) {
                if (mCurrentType != mPreviousType) {
                    //初始化计时器
                    mPreviousType = mCurrentType;
                    // A new state restarts the shared timer, so the new state's animation timing
                    // counts from this frame.
                    firstFrameTime = SystemClock.uptimeMillis();
                }
                // The ready animation is anchored on face 0 rather than on a chosen player.
                if (mCurrentType == TYPE_READY) {
                    FaceBean faceBean = mFaceBeanHashMap.get(TYPE_READY);
                    for (int i = 0; i < faceBean.itemList.size(); i++) {
                        FaceBean.Item item = faceBean.itemList.get(i);
                        int imageIndex = updateFrameIndex(item);
                        //播放完毕: 进入播放过程
                        if (imageIndex == item.frameCount - 1) {
                            // Any item reaching frameCount - 1 raises the flag, and onDrawProcess
                            // switches to the throw after drawing this frame.
                            mChangeReadyTypeToPlayType = true;
                        }

                        Bitmap origin = getTextureBitmap(item);
                        if (origin == null) {
                            continue;
                        }
                        int bitmapWidth = origin.getWidth();
                        int bitmapHeight = origin.getHeight();
                        updateDrawerInfo(item, detectedFaceList.get(0), bitmapWidth, bitmapHeight,
                                mirror);
                    }
                } else if (mCurrentType == TYPE_PIE_LEFT) {
                    // TYPE_PIE_LEFT is the throw state for both directions; the layout follows the
                    // loser's side.
                    FaceBean faceBean = mFaceBeanHashMap
                            .get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT : TYPE_PIE_LEFT);
                    //play the pie animation on the loser face
                    for (int i = 0; i < faceBean.itemList.size(); i++) {
                        FaceBean.Item item = faceBean.itemList.get(i);
                        int imageIndex = updateFrameIndex(item);
                        //播放完毕: 切换为处理失败的过程
                        if (imageIndex == item.frameCount - 1) {
                            mChangePlayTypeToLoserType = true;
                        }

                        Bitmap origin = getTextureBitmap(item);
                        if (origin == null) {
                            continue;
                        }
                        int bitmapWidth = origin.getWidth();
                        int bitmapHeight = origin.getHeight();
                        // The throw is placed on the loser's face.
                        updateDrawerInfo(item, detectedFaceList.get(mLoserFaceIndex), bitmapWidth,
                                bitmapHeight, mirror);
                    }
                } else if (mCurrentType == TYPE_PIE_LOSER) {
                    FaceBean leftFaceBean = mFaceBeanHashMap
                            .get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT : TYPE_PIE_LEFT);
                    // Pinning the first throw item to its last frame and drawing with
                    // isUpdateFrame false keeps the finished pie on the loser while the reaction
                    // plays.
                    FaceBean.Item item = leftFaceBean.itemList.get(0);
                    item.currentFrame = item.frameCount - 1;
                    processFaceDrawer(leftFaceBean, detectedFaceList.get(mLoserFaceIndex), mirror,
                            false);

                    FaceBean loserFaceBean = mFaceBeanHashMap.get(TYPE_PIE_LOSER);
                    loserFaceBean.itemList.get(0).animateLoop = 1;
                    for (int i = 0; i < loserFaceBean.itemList.size(); i++) {
                        item = loserFaceBean.itemList.get(i);
                        int imageIndex = updateFrameIndex(item);
                        //播放完毕: 一轮结束
                        if (imageIndex == item.frameCount - 1) {
                            // Reaching the last reaction frame leads to the repeat state, which
                            // has no exit until a reset.
                            mChangeLoserTypeToFinalType = true;
                        }

                        Bitmap origin = getTextureBitmap(item);
                        if (origin == null) {
                            continue;
                        }
                        int bitmapWidth = origin.getWidth();
                        int bitmapHeight = origin.getHeight();

                        updateDrawerInfo(item, detectedFaceList.get(mLoserFaceIndex), bitmapWidth,
                                bitmapHeight, mirror);
                    }
                    // The winner animation advances on the other face in the same frame.
                    processFaceDrawer(mFaceBeanHashMap.get(TYPE_PIE_WINNER),
                            detectedFaceList.get(mWinnerFaceIndex), mirror, true);
                } else if (mCurrentType == TYPE_PIE_LOSER_REPEAT) {
                    FaceBean leftFaceBean = mFaceBeanHashMap
                            .get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT_REPEAT
                                    : TYPE_PIE_LEFT_REPEAT);
                    // Same pinning as in TYPE_PIE_LOSER, using the repeat throw layout for the
                    // loser's side.
                    FaceBean.Item item = leftFaceBean.itemList.get(0);
                    item.currentFrame = item.frameCount - 1;
                    processFaceDrawer(leftFaceBean, detectedFaceList.get(mLoserFaceIndex), mirror,
                            false);

                    FaceBean loserFaceBean = mFaceBeanHashMap.get(TYPE_PIE_LOSER_REPEAT);
                    // In the repeat state no flag is set, so it keeps playing until a reset.
                    processFaceDrawer(loserFaceBean, detectedFaceList.get(mLoserFaceIndex), mirror,
                            true);
                    processFaceDrawer(mFaceBeanHashMap.get(TYPE_PIE_WINNER),
                            detectedFaceList.get(mWinnerFaceIndex), mirror, true);
                }
                // With two or more faces, TYPE_INIT lasts one call: it picks the players, advances
                // no layout and becomes TYPE_READY here. That type change restarts the timer on
                // the next call.
                if (mCurrentType == TYPE_INIT) {
                    mCurrentType = TYPE_READY;
                }
            }
            return true;
        } else {
            // No faces: the game and its timer go back to the start.
            reset();
            firstFrameTime = 0;
            return true;
        }
    }

    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> detectedFaceList) {
        if (detectedFaceList != null && detectedFaceList.size() > 0) {

            int detectedFaceCount = detectedFaceList != null ? detectedFaceList.size() : 0;
            if (detectedFaceList == null || detectedFaceCount <= 0) {
                return;
            }
            // One face: only the tips layout is drawn, matching updateTexture.
            if (detectedFaceCount == 1) {
                drawStickerGraph(mFaceBeanHashMap.get(TYPE_TIPS), mSpriteHashMap.get(TYPE_TIPS),
                        detectedFaceList.get(0));
            } else if (detectedFaceCount >= 2) {
                if (mCurrentType == TYPE_READY) {
                    drawStickerGraph(mFaceBeanHashMap.get(TYPE_READY),
                            mSpriteHashMap.get(TYPE_READY), detectedFaceList.get(0));
                    // The switch happens after drawing, so the last ready frame is still shown.
                    if (mChangeReadyTypeToPlayType) {
                        mCurrentType = TYPE_PIE_LEFT;
                    }
                } else if (mCurrentType == TYPE_PIE_LEFT) {
                    drawStickerGraph(
                            mFaceBeanHashMap
                                    .get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT : TYPE_PIE_LEFT),
                            mSpriteHashMap.get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT
                                    : TYPE_PIE_LEFT),
                            detectedFaceList.get(mLoserFaceIndex));
                    if (mChangePlayTypeToLoserType) {
                        mCurrentType = TYPE_PIE_LOSER;
                    }
                } else if (mCurrentType == TYPE_PIE_LOSER) {
                    FaceBean leftFaceBean = mFaceBeanHashMap
                            .get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT : TYPE_PIE_LEFT);
                    FaceBean loserFaceBean = mFaceBeanHashMap.get(TYPE_PIE_LOSER);

                    // A temporary bean lists the throw items first and the reaction items after
                    // them, and the sprite list below is built in the same order, so item i and
                    // sprite i stay paired on the loser face. The items and sprites are the same
                    // objects held in the maps, so texture uploads and lastFrame updates carry
                    // over to later frames.
                    FaceBean loserBeanTmp = new FaceBean();
                    loserBeanTmp.itemList = new ArrayList<FaceBean.Item>();
                    loserBeanTmp.itemList.addAll(leftFaceBean.itemList);
                    loserBeanTmp.itemList.addAll(loserFaceBean.itemList);

                    ArrayList<Sprite2d> leftSpriteList = mSpriteHashMap
                            .get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT : TYPE_PIE_LEFT);
                    ArrayList<Sprite2d> loseSpriteArray = mSpriteHashMap.get(TYPE_PIE_LOSER);
                    ArrayList<Sprite2d> leftTmpSpriteList = new ArrayList<Sprite2d>();
                    leftTmpSpriteList.addAll(leftSpriteList);
                    leftTmpSpriteList.addAll(loseSpriteArray);

                    drawStickerGraph(loserBeanTmp, leftTmpSpriteList,
                            detectedFaceList.get(mLoserFaceIndex));//loser

                    // The winner layout is drawn on the other face.
                    drawStickerGraph(mFaceBeanHashMap.get(TYPE_PIE_WINNER),
                            mSpriteHashMap.get(TYPE_PIE_WINNER), detectedFaceList.get(mWinnerFaceIndex));
                    if (mChangeLoserTypeToFinalType) {
                        // No flag leads out of TYPE_PIE_LOSER_REPEAT; it lasts until reset or
                        // clearFaceBean.
                        mCurrentType = TYPE_PIE_LOSER_REPEAT;
                    }
                } else if (mCurrentType == TYPE_PIE_LOSER_REPEAT) {
                    FaceBean leftFaceBean = mFaceBeanHashMap
                            .get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT_REPEAT
                                    : TYPE_PIE_LEFT_REPEAT);
                    FaceBean loserFaceBean = mFaceBeanHashMap.get(TYPE_PIE_LOSER_REPEAT);

                    // Same throw-then-reaction pairing as in TYPE_PIE_LOSER, built from the repeat
                    // layouts.
                    FaceBean loserBeanTmp = new FaceBean();
                    loserBeanTmp.itemList = new ArrayList<FaceBean.Item>();
                    loserBeanTmp.itemList.addAll(leftFaceBean.itemList);
                    loserBeanTmp.itemList.addAll(loserFaceBean.itemList);

                    ArrayList<Sprite2d> leftSpriteList = mSpriteHashMap
                            .get(mIsFirstFaceOnRightSide ? TYPE_PIE_RIGHT_REPEAT
                                    : TYPE_PIE_LEFT_REPEAT);
                    ArrayList<Sprite2d> loseSpriteArray = mSpriteHashMap.get(TYPE_PIE_LOSER_REPEAT);
                    ArrayList<Sprite2d> leftTmpSpriteList = new ArrayList<Sprite2d>();
                    leftTmpSpriteList.addAll(leftSpriteList);
                    leftTmpSpriteList.addAll(loseSpriteArray);

                    drawStickerGraph(loserBeanTmp, leftTmpSpriteList,
                            detectedFaceList.get(mLoserFaceIndex));//loser

                    drawStickerGraph(mFaceBeanHashMap.get(TYPE_PIE_WINNER),
                            mSpriteHashMap.get(TYPE_PIE_WINNER), detectedFaceList.get(mWinnerFaceIndex));
                }
            }
        }
    }

    /**
     * With isUpdateFrame false the items keep their current frame, which the loser states use to
     * hold the pie on its last frame. An item whose bitmap is missing gets no placement.
     */
    private void processFaceDrawer(FaceBean faceBean, FaceLayer.DetectedFace mDetectedFace,
            boolean mirrorHV, boolean isUpdateFrame) {
        for (int i = 0; i < faceBean.itemList.size(); i++) {
            FaceBean.Item item = faceBean.itemList.get(i);
            if (isUpdateFrame) {
                updateFrameIndex(item);
            }
            Bitmap origin = getTextureBitmap(item);
            if (origin != null) {
                int bitmapWidth = origin.getWidth();
                int bitmapHeight = origin.getHeight();
                updateDrawerInfo(item, mDetectedFace, bitmapWidth, bitmapHeight, mirrorHV);
            }
        }
    }

    /**
     * Compares right edges only: a loser right edge of 600 against 300 gives true. Any count other
     * than exactly two faces, or a missing rectangle, gives false.
     */
    private boolean isLoserOnRightSide(ArrayList<FaceLayer.DetectedFace> detectedFaceList,
            int loserIndex) {
        boolean isLoserOnRightSide = false;
        if (detectedFaceList != null && detectedFaceList.size() == 2) {
            int otherIndex = loserIndex == 0 ? 1 : 0;
            RectF loserRect = detectedFaceList.get(loserIndex).faceRect;
            RectF otherRect = detectedFaceList.get(otherIndex).faceRect;
            if (loserRect == null || otherRect == null) {
                isLoserOnRightSide = false;
            } else if (loserRect.right > otherRect.right) {
                isLoserOnRightSide = true;
            }
        }
        return isLoserOnRightSide;
    }

    private void drawStickerGraph(FaceBean faceBean, ArrayList<Sprite2d> spriteArray,
            FaceLayer.DetectedFace detectedFace) {
        // Pairs sprite i with item i, so the bean needs at least as many items as the list has
        // sprites.
        for (int i = 0; i < spriteArray.size(); i++) {
            Sprite2d sprite2d = spriteArray.get(i);
            FaceBean.Item item = faceBean.itemList.get(i);
            // Textures are uploaded again only when the frame changed since the last upload; a
            // missing bitmap leaves lastFrame unchanged, so the upload is retried.
            if (item.currentFrame != item.lastFrame) {
                Bitmap origin = getTextureBitmap(item);
                if (origin == null) {
                    continue;
                }
                int result = GlUtil.loadTextureNoFlip(origin, sprite2d.getTexture(), false);
                sprite2d.setTexture(result);
                item.lastFrame = item.currentFrame;
            }

            // -1 means nothing has been uploaded to this sprite yet.
            if (sprite2d.getTexture() != -1) {
                if (detectedFace.drawerArrayList != null
                        && i < detectedFace.drawerArrayList.size()) {
                    drawSprite(sprite2d, detectedFace.drawerArrayList.get(i));
                }
            }

        }
    }

    @Override
    boolean validateFB() {
        return mFaceBeanHashMap != null && mFaceBeanHashMap.size() > 0 && mSpriteHashMap != null
                && mSpriteHashMap.size() > 0;
    }

    @Override
    void clearFaceBean() {
        mFaceBeanHashMap.clear();
        mSpriteHashMap.clear();
        // After clearing, the state is TYPE_READY with all flags off; mPreviousType and the timer
        // are left as they are.
        mCurrentType = TYPE_READY;
        mChangePlayTypeToLoserType = false;
        mChangeReadyTypeToPlayType = false;
        mChangeLoserTypeToFinalType = false;
    }

    @Override
    public void release() {
    }

}
