/*
 * Prepares and draws a poster sticker set made of several named sticker folders, each described by
 * a FaceBean read as JSON from storage. selectFaceBean parses the global sticker and every preview
 * sticker into mSelectedFBMap, keyed by name, prefixing each item's folder with that name. It then
 * builds one Sprite2d per item in mSpriteListMap. Each frame, updateTexture advances item frames,
 * finds bitmap sizes (cached for non-local stickers) and appends a DrawerInfo per item to each
 * detected face's drawerArrayListMap. The onDraw and onDrawProcess paths look a FaceBean up by
 * name, re-upload a sprite texture only when its frame changed, and draw the matching DrawerInfo
 * on every face or on the first face only. selectFaceBean has to run first, because the later
 * steps read the maps it fills.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.LruCache;

import com.google.gson.Gson;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class WowPosterFaceStickerHandler extends FaceStickerBaseHandler {

    public static final String TYPE = "wow_poster";

    /**
     * 当前选中的FaceBean 集合
     * key 为 stickerName
     */
    private Map<String, FaceBean> mSelectedFBMap = new HashMap<>();

    /**
     * Rebuilt on every setConfig call from the flip flags with rotation 0.
     */
    FloatBuffer mTextureBuffer;


    //申请获取图片长宽的缓存
    LruCache<String, BitmapSize> mBitmapSize = new LruCache<>(100);

    /**
     * 每个贴纸对应的 Sprite2d 列表
     */
    Map<FaceBean, List<Sprite2d>> mSpriteListMap = new HashMap<>();
    /**
     * Supplies the global sticker name and the set of preview sticker names; assigned once in the
     * constructor.
     */
    private PosterWowConfig mPosterWowConfig = null;
    /**
     * 当前所有选中贴纸的名字
     */
    Set<String> mStickerNameSet;

    /**
     * Only keeps the config here; the sticker JSON is not read until selectFaceBean.
     */
    public WowPosterFaceStickerHandler(PosterWowConfig posterWowConfig, int width,
            int height) {
        super();
        mPosterWowConfig = posterWowConfig;
    }


    @Override
    void clearFaceBean() {
        // Both maps are cleared together, because sprites are keyed by the FaceBean objects in
        // mSelectedFBMap.
        mSelectedFBMap.clear();
        mSpriteListMap.clear();
    }

    @Override
    public void selectFaceBean(int stickerId) {
        super.selectFaceBean(stickerId);
        // Clearing before parsing keeps beans from a previously selected sticker out of the new
        // selection.
        mSelectedFBMap.clear();
        mSpriteListMap.clear();

        try {
            if (mPosterWowConfig != null) {
                if (mPosterWowConfig.hasGlobalSticker()) {
                    parseGlobalSticker(stickerId, mPosterWowConfig);
                }
                if (mPosterWowConfig.getPreviews() != null) {
                    parsePreviewSticker(stickerId, mPosterWowConfig);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure leaves both maps empty, so updateTexture draws nothing until a later
            // selection succeeds.
            if (mSelectedFBMap != null) {
                mSelectedFBMap.clear();
            }
            if (mSpriteListMap != null) {
                mSpriteListMap.clear();
            }
            //解析失败
            return;
        }
        // Sprites are created only when every parsed bean has items. If any bean is missing or
        // empty, mSpriteListMap stays empty and onDrawProcessInternal returns early.
        if (validateFB()) {
            mStickerNameSet = mPosterWowConfig.getStickerNameSet();
            //初始化Sprite2D
            for (String stickerName : mStickerNameSet) {
                FaceBean faceBean = mSelectedFBMap.get(stickerName);
                if (faceBean != null) {
                    List<Sprite2d> spriteArrayList = new ArrayList<>();
                    // One sprite per item, in item order; onDrawProcessInternal pairs sprite i
                    // with itemList.get(i).
                    for (int i = 0; i < faceBean.itemList.size(); i++) {
                        spriteArrayList.add(new Sprite2d(rectangleDrawable));
                    }
                    mSpriteListMap.put(faceBean, spriteArrayList);
                }
            }

        }
        // Restarting the timer lets updateTexture stamp a new start time on the next frame that
        // has faces.
        firstFrameTime = 0;

    }

    /**
     * Reads <globalName>/CLOUD_DEFAULT_FILE_NAME for this sticker id. A global name "g" with item
     * folder "eye" becomes "g/eye", so later bitmap loads resolve inside that subfolder. A null
     * bean is still stored, which makes validateFB fail afterwards.
     */
    private void parseGlobalSticker(int stickerId, PosterWowConfig posterWowConfig) {
        if (posterWowConfig == null) {
            return;
        }
        //插入额外的globalStickerConfig
        Gson gson = new Gson();
        String globalStickerName = posterWowConfig.getGlobalStickerName();
        String jsonString = getFaceJsonFromSdcard(stickerId,
                globalStickerName + File.separator + FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME);
        FaceBean faceBean = gson.fromJson(jsonString, FaceBean.class);
        if (faceBean != null && faceBean.itemList != null) {
            for (FaceBean.Item item : faceBean.itemList) {
                item.folderName = globalStickerName + File.separator + item.folderName;
            }
        }
        mSelectedFBMap.put(mPosterWowConfig.getGlobalStickerName(), faceBean);
    }

    /**
     * Repeats the global parsing for each name in getStickerNameSet. Since it runs after
     * parseGlobalSticker, a preview name equal to the global name replaces the global entry in the
     * map.
     */
    private void parsePreviewSticker(int stickerId, PosterWowConfig posterWowConfig) {
        if (posterWowConfig == null) {
            return;
        }
        if (posterWowConfig.getPreviews() != null) {
            Gson gson = new Gson();
            //获取所有的类型，取出所有的文件夹来。
            Set<String> names = posterWowConfig.getStickerNameSet();
            for (String stickerName : names) {
                String jsonString = getFaceJsonFromSdcard(stickerId,
                        stickerName + File.separator + FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME);
                //parse it into a face Bean
                FaceBean faceBean = gson.fromJson(jsonString, FaceBean.class);
                if (faceBean != null && faceBean.itemList != null) {
                    for (FaceBean.Item item : faceBean.itemList) {
                        item.folderName = stickerName + File.separator + item.folderName;
                    }
                }
                mSelectedFBMap.put(stickerName, faceBean);
            }
        }
    }


    /**
     * 更新每张脸上各贴纸的绘制信息
     */
    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> faces, boolean mirror) {
        // Returns false only when faces are present but the beans are invalid or no names were
        // selected. With no faces it resets firstFrameTime and still returns true.
        if (faces != null && faces.size() > 0) {
            if (!validateFB() || mStickerNameSet == null) {
                //没有贴纸或者已经被清空了,直接退出绘图流程
                return false;
            }
            // Stamps the animation start only once, on the first frame with faces after a reset.
            if (firstFrameTime <= 0) {
                firstFrameTime = SystemClock.uptimeMillis();
            }
            //支持多个贴纸
            for (String stickerName : mStickerNameSet) {
                updateTexture(faces, mirror, stickerName);
            }
            return true;
        } else {
            firstFrameTime = 0;
        }
        return true;
    }


    /**
     * For each item, advances its frame with updateFrameIndex and then finds the current frame's
     * pixel size, which createDrawerInfo needs for placement.
     */
    private void updateTexture(ArrayList<FaceLayer.DetectedFace> faces, boolean mirror,
            String stickerName) {
        FaceBean faceBean = mSelectedFBMap.get(stickerName);
        if (faceBean == null) {
            return;
        }
        for (int i = 0; i < faceBean.itemList.size(); i++) {
            FaceBean.Item item = faceBean.itemList.get(i);
            updateFrameIndex(item);
            int width = 0;
            int height = 0;

            // Local stickers are decoded from assets on every call, with no size cache.
            if (DefaultFaceStickerHelper.isLocalSticker(mCurStickerId)) {
                Bitmap bitmap = loadBitMapFromAssets(item.folderName, item.currentFrame);
                if (bitmap == null) {
                    continue;
                }
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            } else {
                // The cache key joins the sticker id, sticker name, item folder and frame, so each
                // frame of each folder is cached separately; the cache keeps at most 100 entries.
                String id = mCurStickerId + File.separator + stickerName + File.separator
                        + item.folderName + File.separator + item.currentFrame;
                BitmapSize bitmapSize = mBitmapSize.get(id);
                if (bitmapSize == null) {
                    Bitmap bitmap = loadBitMapFromSdcard(item.folderName, item.currentFrame);
                    if (bitmap == null) {//直接跳过,防止长宽没有获取之前就进行渲染。

                        continue;
                    }
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    mBitmapSize.put(id, new BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
                } else {
                    width = bitmapSize.width;
                    height = bitmapSize.height;
                }
            }
            // Every detected face receives a DrawerInfo for this item, computed with the same
            // bitmap size.
            for (FaceLayer.DetectedFace f : faces) {
                updateDrawerInfo(faceBean, item, f, width, height, mirror);
            }
        }

    }

    /**
     * Appends one DrawerInfo to the face's list for this FaceBean, creating the map or the list on
     * first use. The list is written back with put so a newly created list is stored.
     */
    private void updateDrawerInfo(FaceBean faceBean, FaceBean.Item item,
            FaceLayer.DetectedFace detectedFace, int width, int height, boolean mirror) {
        ArrayList<FaceLayer.DrawerInfo> drawerInfoArrayList;
        if (detectedFace.drawerArrayListMap == null) {
            detectedFace.drawerArrayListMap = new HashMap<>();
            drawerInfoArrayList = new ArrayList<>();
        } else {
            drawerInfoArrayList = detectedFace.drawerArrayListMap.get(faceBean);
            if (drawerInfoArrayList == null) {
                drawerInfoArrayList = new ArrayList<>();
            }
        }

        drawerInfoArrayList.add(createDrawerInfo(item, detectedFace, width, height, mirror));
        detectedFace.drawerArrayListMap.put(faceBean, drawerInfoArrayList);
    }


    /**
     * Returns false if any stored bean is null or has no items; an empty map gives true.
     */
    @Override
    boolean validateFB() {
        for (Map.Entry<String, FaceBean> entry : mSelectedFBMap.entrySet()) {
            if (!validateFB(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private boolean validateFB(FaceBean faceBean) {
        return !(faceBean == null || faceBean.itemList == null || faceBean.itemList.size() <= 0);
    }


    /**
     * The texture buffer ignores the rotation argument and uses getPreviewRotation, so only the
     * flip flags change it.
     */
    @Override
    public void setConfig(Rotation rotation, boolean flipHorizontal,
            boolean flipVertical, boolean isExternalOES) {
        super.setConfig(rotation, flipHorizontal, flipVertical, isExternalOES);
        mTextureBuffer = GlUtil.createFloatBuffer(
                TextureRotationUtil.getRotation(getPreviewRotation(), flipHorizontal,
                        flipVertical));
    }

    private Rotation getPreviewRotation() {
        return Rotation.fromInt(0);
    }

    /**
     * 用于绘制指定名字的贴纸
     */
    public void onDraw(final int cameraTextureId, ArrayList<FaceLayer.DetectedFace> face,
            String stickerName) {
        // The GL error checks around the draw report failures under the tags "draw start" and
        // "draw done".
        GlUtil.checkGlError("draw start");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cameraTextureId);
        onDrawProcess(cameraTextureId, face, stickerName);
        GlUtil.checkGlError("draw done");
    }


    @Override
    public void release() {

    }

    @Override
    public void reset() {

    }

    /**
     * The two-argument form draws only the global sticker; named stickers go through the overload
     * below.
     */
    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> faces) {
        if (mSelectedFBMap == null || mPosterWowConfig == null) {
            return;
        }
        onDrawProcessInternal(textureId, faces,
                mSelectedFBMap.get(mPosterWowConfig.getGlobalStickerName()));
    }

    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> faces,
            String resourcesName) {
        // An unknown name gives a null bean, which finds no sprite list, so nothing is drawn.
        onDrawProcessInternal(textureId, faces, mSelectedFBMap.get(resourcesName));
    }

    void onDrawProcessInternal(int textureId, ArrayList<FaceLayer.DetectedFace> faces,
            FaceBean faceBean) {
        //draw
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureId);

        if (faces == null || faces.size() <= 0) {
            return;
        }
        List<Sprite2d> sprites = mSpriteListMap.get(faceBean);
        //sprite 可能为空
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.size(); i++) {
            Sprite2d sprite = sprites.get(i);
            FaceBean.Item rawFrame = faceBean.itemList.get(i);

            // Uploads a new bitmap only when the frame index moved since the last upload;
            // loadTextureNoFlip is given the sprite's current texture id so it can reuse it.
            if (rawFrame.currentFrame != rawFrame.lastFrame) {
                //Need Update
                Bitmap bitmap;
                if (DefaultFaceStickerHelper.isLocalSticker(mCurStickerId)) {
                    bitmap = loadBitMapFromAssets(rawFrame.folderName, rawFrame.currentFrame);
                } else {
                    bitmap = loadBitMapFromSdcard(rawFrame.folderName, rawFrame.currentFrame);
                }
                // On a failed load, lastFrame stays unchanged, so the load is retried on the next
                // draw and the old texture is kept.
                if (bitmap == null) {
                    continue;
                }
                sprite.setTexture(
                        GlUtil.loadTextureNoFlip(bitmap, sprite.getTexture(), false));
                rawFrame.lastFrame = rawFrame.currentFrame;
            }

            int sigletonTexture = sprite.getTexture();

            // NO_TEXTURE means no frame has been uploaded to this sprite yet, so there is nothing
            // to draw.
            if (sigletonTexture != OpenGlUtils.NO_TEXTURE) {
                // A singleton value of 0 places the item on every face; any other value places it
                // only on faces.get(0).
                if (rawFrame.singleton == 0) {
                    for (FaceLayer.DetectedFace f : faces) {//每张脸都绘制
                        ArrayList<FaceLayer.DrawerInfo> drawerInfoArrayList =
                                f.drawerArrayListMap == null ? null : f.drawerArrayListMap.get(
                                faceBean);
                        if (drawerInfoArrayList == null) {
                            continue;
                        }
                        // The index check guards against a face whose DrawerInfo list is shorter
                        // than the sprite list.
                        if (i < drawerInfoArrayList.size()) {
                            FaceLayer.DrawerInfo drawerInfo = drawerInfoArrayList.get(i);
                            drawSprite(sprite, drawerInfo);
                        }
                    }

                } else {//只贴到第一张脸上
                    FaceLayer.DetectedFace f = faces.get(0);
                    ArrayList<FaceLayer.DrawerInfo> drawerInfoArrayList =
                            f.drawerArrayListMap == null ? null : f.drawerArrayListMap.get(
                            faceBean);
                    if (drawerInfoArrayList == null) {
                        continue;
                    }
                    if (i < drawerInfoArrayList.size()) {
                        FaceLayer.DrawerInfo drawerInfo = drawerInfoArrayList.get(i);
                        drawSprite(sprite, drawerInfo);
                    }
                }
            }

        }

    }

    /**
     * Filled with the identity matrix by the instance initializer just below, which runs before
     * the constructor body.
     */
    float[] mIdentityMatrix = new float[16];

    {
        Matrix.setIdentityM(mIdentityMatrix, 0);
    }


}
