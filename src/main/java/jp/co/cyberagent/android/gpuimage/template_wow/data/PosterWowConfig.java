/*
 * Holds one poster template parsed by Gson from JSON and turns its layout into regions sized for
 * the current render surface. The layout is drawn on a baseWidth × baseHeight canvas, which is 720
 * × 1280 unless the JSON says otherwise. setFilterSize records the surface and filter sizes,
 * derives crop and display scale factors and raises a change flag; getScalePreviews consumes that
 * flag and rebuilds scaled copies of the previews. It also builds file paths under the sticker
 * directory for the id given by setStickerId and collects sticker names once into a cached set.
 * Through initMaskGroup it parses the raw mask-group arrays into FaceBean objects, each with one
 * Sprite2d per item, and picks a group for each aspect ratio.
 */
package jp.co.cyberagent.android.gpuimage.template_wow.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;
import com.bravonex.baselib.filelog.StoragePaths;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.BaseConfig;
import jp.co.cyberagent.android.gpuimage.face.FaceBean;
import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;
import jp.co.cyberagent.android.gpuimage.template_wow.PosterWowUtils;

public class PosterWowConfig extends BaseConfig {
    /**
     * Values of scaleType: SCALE_CUT maps only the visible part of the canvas to the filter height
     * and cuts 4:3 output from the middle, while SCALE_ZOOM_OUT maps the whole canvas height into
     * the filter height.
     */
    public static final int SCALE_CUT = 0;
    public static final int SCALE_ZOOM_OUT = 1;
    @SerializedName("background")
    private Background background;
    @SerializedName("mask")
    private Mask mask;
    @SerializedName("previews")
    private List<Preview> previews;
    @SerializedName("enableFilterOption")
    private Integer enableFilterOption;
    @SerializedName("filterGroupIdForAndroid")
    private Integer filterGroupIdForAndroid;
    @SerializedName("filterName")
    private String filterName;
    @SerializedName("filterLevelForAndroid")
    private Integer filterLevel;
    @SerializedName("stickerName")
    private String stickerName;
    /**
     * Size of the canvas the JSON regions are authored in; the initialisers stand when the key is
     * absent, since Gson fills an object made by the no-argument constructor.
     */
    @SerializedName("baseWidth")
    private Float baseWidth = 720f;
    @SerializedName("baseHeight")
    private Float baseHeight = 1280f;
    @SerializedName("scaleType")
    private Integer scaleType = 0;
    /**
     * Raw mask-group arrays for the main and 4:3 layouts, kept as JSON until initMaskGroup parses
     * them.
     */
    @SerializedName("mask_group")
    private JsonArray maskgroup;
    @SerializedName("mask_group_43")
    private JsonArray maskgroup43;

    /**
     * Scaled copies of previews, cached until the next scale change and rebuilt lazily by
     * getScalePreviews.
     */
    private List<Preview> scalePreviews;
    private int stickerId = 0;
    private FaceBean mMaskFaceBean = null;
    private FaceBean mMaskFaceBean43 = null;
    private ArrayList<Sprite2d> mSpriteList = null;
    private ArrayList<Sprite2d> mSpriteList43 = null;
    /**
     * One rectangle shape shared by every Sprite2d that initMaskGroup creates.
     */
    final Drawable2d rectangleDrawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);

    /**
     * Scale factors last computed by setFilterSize; because they start at 1, the first call with
     * other sizes counts as a change.
     */
    private float mCropScaleWidth = 1;
    private float mCropScaleHeight = 1;
    private float mDisplayScaleWidth = 1;
    private float mDisplayScaleHeight = 1;
    private boolean mScaleChanged = false;

    /**
     * Sizes recorded by setFilterSize, read when previews are scaled and by ratioNotMathFor16_9.
     */
    private float mSurfaceWidth = 1.0f;
    private float mSurfaceHeight = 1.0f;
    private float mFilterWidth = 1.0f;
    private float mFilterHeight = 1.0f;
    private boolean mIs16_9 = true;
    private float mBaseCutHeight = 0;//裁剪掉的高度
    /**
     * Set only while getStickerNameSet builds its set, when some preview names its own sticker.
     */
    private boolean mHasLocalSticker = false;
    public PosterWowConfig() {

    }

    public Background getBackground() {
        return background;
    }

    public List<Preview> getPreviews() {
        return previews;
    }

    public Mask getMask() {
        return mask;
    }

    /**
     * Joins the sticker directory, the current stickerId and the background file name, so
     * setStickerId must run first; id 12 and name bg.png give <dir>/12/bg.png, and a missing
     * background or name gives an empty string.
     */
    public String getBackgroundPath() {
        if (background == null || TextUtils.isEmpty(background.getName())) {
            return "";
        }
        return StoragePaths.getStickerDir() + "/" + stickerId + "/" + background.getName();
    }

    /**
     * Same path layout as getBackgroundPath, for the mask file; empty when no mask name is given.
     */
    public String getMaskPath() {
        if (mask == null || TextUtils.isEmpty(mask.getName())) {
            return "";
        }
        return StoragePaths.getStickerDir() + "/" + stickerId + "/" + mask.getName();
    }

    /**
     * Derives the scale factors for the given output and flags them only when one differs from the
     * stored value, so repeated calls with the same sizes keep the cached scaled previews.
     */
    public void setFilterSize(boolean is16_9,
                              float surfaceWidth, float surfaceHeight,
                              float filterWidth, float filterHeight) {
        mIs16_9 = is16_9;

        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;

        mFilterWidth = filterWidth;
        mFilterHeight = filterHeight;

        // Height of the visible part of the canvas at the output ratio: with width 720 this is
        // 1280 for 16:9 and 960 for 4:3, and when a 4:3 poster is cut, base43 is the 1280 - 960 =
        // 320 units removed.
        float baseH = baseWidth * (is16_9 ? 16 / 9f : 4 / 3f);
        float base43 = needCutPoster(is16_9) ? baseHeight - baseH : 0;
        float cropScaleWidth = 0, cropScaleHeight = 0, scaleWidth = 0, scaleHeight = 0, baseCutH = 0;

        if (baseWidth != null && baseWidth != 0) {
            // Width factors map canvas units to pixels, e.g. a 1080 surface over 720 gives 1.5;
            // the crop factor uses the surface width and the display factor uses the filter width.
            cropScaleWidth = surfaceWidth / baseWidth;
            scaleWidth = filterWidth / baseWidth;
        }

        // Zoom-out maps the whole canvas height to the filter height; otherwise only the visible
        // baseH part is mapped, e.g. 1440 / 960 = 1.5 for 4:3, and the cut height is kept for
        // shifting display regions.
        if (getScaleType() == SCALE_ZOOM_OUT) {
            cropScaleHeight = filterHeight / baseHeight;
            scaleHeight = filterHeight / baseHeight;
        } else {
            cropScaleHeight = filterHeight / baseH;
            scaleHeight = filterHeight / baseH;
            baseCutH = base43;
        }

        // Compares against the stored values so the flag rises only on a real change;
        // getScalePreviews is what clears it.
        boolean changed = (mCropScaleWidth != cropScaleWidth ||
                    mCropScaleHeight != cropScaleHeight ||
                    mDisplayScaleWidth != scaleWidth ||
                    mDisplayScaleHeight != scaleHeight ||
                    mBaseCutHeight != baseCutH);

        if (changed) {
            mScaleChanged = true;
            mCropScaleWidth = cropScaleWidth;
            mCropScaleHeight = cropScaleHeight;
            mDisplayScaleWidth = scaleWidth;
            mDisplayScaleHeight = scaleHeight;
            mBaseCutHeight = baseCutH;
        }
    }

    /**
     * Returns null when the JSON had no previews; otherwise returns the cached scaled list, first
     * dropping and rebuilding it when setFilterSize reported new factors.
     */
    public List<Preview> getScalePreviews() {
        if (previews == null) {
            return null;
        }
        if (mScaleChanged) {
            if (scalePreviews != null) {
                scalePreviews.clear();
                scalePreviews = null;
            }
            mScaleChanged = false;
        }

        if (scalePreviews == null) {
            // Each Preview is a copy of the parsed one, so scaling never touches the parsed
            // regions and every rebuild starts from the original values.
            scalePreviews = new ArrayList<>(previews.size());
            Gson gson = new Gson();
            for (Preview source : previews) {
                scalePreviews.add(gson.fromJson(gson.toJson(source), Preview.class));
            }
            // Each preview takes one of three paths: a pair of regions covering the whole canvas
            // is stretched to the output; a cut 4:3 poster clamps its crop inside the surface
            // using the display factors and shifts its display region by half the cut height;
            // every other case scales both regions by the stored factors.
            for (Preview preview : scalePreviews) {
                if (isFitScreen(preview.getCropRegion()) && isFitScreen(preview.getDisplayRegion())) {
                    preview.setFitScreen(mSurfaceWidth, mFilterWidth, mFilterHeight);
                } else if (needCutPoster(mIs16_9)) {
                    preview.setCropRegion(mSurfaceWidth, mFilterHeight, mDisplayScaleWidth, mDisplayScaleHeight);
                    preview.setDisplayRegion(mBaseCutHeight, mDisplayScaleWidth, mDisplayScaleHeight);
                } else {
                    preview.doScale(mCropScaleWidth, mCropScaleHeight, mDisplayScaleWidth, mDisplayScaleHeight);
                }
            }
        }

        return scalePreviews;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public int getStickerId() {
        return stickerId;
    }

    /**
     * Only the value 1 enables the option; a missing key means disabled.
     */
    public boolean isFilterOptionEnable() {
        return enableFilterOption != null && enableFilterOption == 1;
    }

    /**
     * The JSON value is one-based and is returned zero-based, e.g. 3 becomes 2; a missing key also
     * gives 0.
     */
    public int getFilterGroupId() {
        return filterGroupIdForAndroid == null ? 0 : (filterGroupIdForAndroid - 1);
    }

    /**
     * Lower-cased for matching; null or empty gives an empty string.
     */
    public String getFilterName() {
        return !TextUtils.isEmpty(filterName) ? filterName.toLowerCase() : "";
    }

    public int getFilterLevel() {
        return filterLevel != null ? filterLevel : 0;
    }

    /**
     * A region counts as full-screen only when it starts at the origin and matches the base canvas
     * size exactly; a null region never counts.
     */
    private boolean isFitScreen(Region region) {
        if (region == null) {
            return false;
        }
        return region.getX() == 0 && region.getY() == 0
                && region.getWidth() == baseWidth && region.getHeight() == baseHeight;
    }

    /**
     * A missing scaleType counts as SCALE_CUT.
     */
    public int getScaleType() {
        return scaleType == null ? SCALE_CUT : scaleType;
    }

    /**
     * Cutting applies only to 4:3 output with SCALE_CUT; 16:9 output is never cut.
     */
    public boolean needCutPoster(boolean is16_9) {
        return !is16_9 && getScaleType() == SCALE_CUT;
    }

    public String getGlobalStickerName() {
        return stickerName == null ? "" : stickerName;
    }

    public boolean hasGlobalSticker() {
        return !TextUtils.isEmpty(stickerName);
    }

    /**
     * Calls getStickerNameSet first because mHasLocalSticker is only set while that set is built.
     */
    public boolean hasLocalSticker() {
        getStickerNameSet();
        return mHasLocalSticker;
    }

    /**
     * Built once and then reused, so later changes to the sticker name or previews do not show in
     * it.
     */
    private Set<String> mStickerNameSet;

    /**
     * True when the global sticker or any preview supplies a sticker name.
     */
    public boolean isWowPosterFaceStickerSupported() {
        Set<String> stickerNameList = getStickerNameSet();
        if (stickerNameList.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Synchronized so that concurrent first calls leave one built set; the global name and each
     * non-empty preview sticker name are added, and duplicate names collapse in the HashSet.
     */
    public synchronized Set<String> getStickerNameSet() {
        if (mStickerNameSet == null) {
            Set<String> stickerNameSet = new HashSet<>();
            String item = null;

            if (hasGlobalSticker()) {
                stickerNameSet.add(getGlobalStickerName());
            }

            for (Preview p : getPreviews()) {
                if ((item = p.getStickerName()) != null && !item.isEmpty()) {
                    stickerNameSet.add(item);
                    mHasLocalSticker = true;
                }
            }

            mStickerNameSet = stickerNameSet;
        }
        return mStickerNameSet;
    }

    /**
     * Parses each raw array by wrapping it as the itemList field of a FaceBean JSON object; with
     * stickerId 0 or a missing array the matching bean is null, and any exception during parsing
     * clears both beans.
     */
    public void initMaskGroup() {
        try {
            Gson gson = new Gson();
            if (maskgroup == null || stickerId == 0) {
                mMaskFaceBean = null;
            } else {
                mMaskFaceBean = gson.fromJson("{itemList:" + maskgroup.toString() + "}", FaceBean.class);
            }

            if (stickerId != 0) {
                if (maskgroup == null) {
                    mMaskFaceBean = null;
                } else {
                    mMaskFaceBean = gson.fromJson("{itemList:" + maskgroup.toString() + "}", FaceBean.class);
                }
                if (maskgroup43 == null) {
                    mMaskFaceBean43 = null;
                } else {
                    mMaskFaceBean43 = gson.fromJson("{itemList:" + maskgroup43.toString() + "}", FaceBean.class);
                }
            } else {
                mMaskFaceBean = null;
                mMaskFaceBean43 = null;
            }
        } catch (Exception e){
            e.printStackTrace();
            mMaskFaceBean = null;
            mMaskFaceBean43 = null;
        }

        // Creates one sprite per mask item, all drawing the shared rectangle, so sprite index i
        // pairs with itemList index i.
        if (mMaskFaceBean != null) {
            mSpriteList = new ArrayList<>();
            for (int i = 0; i < mMaskFaceBean.itemList.size(); i++) {
                Sprite2d sprite2d = new Sprite2d(rectangleDrawable);
                mSpriteList.add(sprite2d);
            }
        }

        if (mMaskFaceBean43 != null) {
            mSpriteList43 = new ArrayList<>();
            for (int i = 0; i < mMaskFaceBean43.itemList.size(); i++) {
                Sprite2d sprite2d = new Sprite2d(rectangleDrawable);
                mSpriteList43.add(sprite2d);
            }
        }

    }

    private FaceBean getMaskFaceBean() {
        return mMaskFaceBean;
    }

    private FaceBean getMaskFaceBean43() {
        return mMaskFaceBean43;
    }

    /**
     * 16:9 output and cut 4:3 output both use the main mask group; only zoomed-out 4:3 output uses
     * the 4:3 group, which is null when the JSON has none.
     */
    public FaceBean getMaskFaceBean(boolean is169) {
        if (is169) {
            return getMaskFaceBean();
        } else {
            if (needCutPoster(is169)) {
                return getMaskFaceBean();
            } else {
                return getMaskFaceBean43();
            }
        }
    }

    private ArrayList<Sprite2d> getSpriteList() {
        return this.mSpriteList;
    }

    private ArrayList<Sprite2d> getSpriteList43() {
        return this.mSpriteList43;
    }

    /**
     * Chooses a sprite list by the same rule as getMaskFaceBean, so sprites stay paired with the
     * mask items they belong to.
     */
    public ArrayList<Sprite2d> getMaskSpriteList(boolean is169) {
        if (is169) {
            return getSpriteList();
        } else {
            if (needCutPoster(is169)) {
                return getSpriteList();
            } else {
                return getSpriteList43();
            }
        }
    }

    /**
     * Passes the ratio flag and filter size last stored by setFilterSize.
     */
    public boolean ratioNotMathFor16_9() {
        return PosterWowUtils.ratioNotMathFor16_9(mIs16_9, mFilterWidth, mFilterHeight);
    }
}
