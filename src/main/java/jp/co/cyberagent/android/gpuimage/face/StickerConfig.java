/*
 * Holds the settings of one sticker effect, filled by Gson from the JSON keys named in each
 * @SerializedName. Its getters turn absent boxed values into defaults. Integer flags count as true
 * only when they equal 1, missing levels read as 0, missing limits read as -1, and the filter
 * group id is shifted to a zero-based index. The 3D sticker count depends on the has3DSticker
 * flag, and the blend-mode exclusion list is split out of a comma-separated string.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.BaseConfig;

/**
 * 一个贴纸配置中解析出来的信息,可以是本地资源或者cloud资源
 */

public class StickerConfig extends BaseConfig {
    @SerializedName("resource")
    private StickerResource stickerResource;

    private int stickerId;
    /**
     * 动效类型
     **/
    @SerializedName("type")
    private String type;

    /**
     * 贴纸的风格
     */
    @SerializedName("style")
    private String style;

    /**
     * 是否允许调整脸型，1 为允许
     */
    @SerializedName("faceShapingAdjustable")
    private Integer faceShapingAdjustable;

    @SerializedName("eyeScaleLevel")
    private Float eyeScaleLevel;

    @SerializedName("faceLiftLevel")
    private Float faceLiftLevel;

    @SerializedName("filterGroupIdForAndroid")
    private Integer filterGroupIdForAndroid;

    @SerializedName("filterName")
    private String filterName;

    @SerializedName("filterLevelForAndroid")
    private Integer filterLevel;

    /**
     * 磨皮
     */
    @SerializedName("filterSkinSmoothValue")
    private Float filterSkinSmoothValue;

    /**
     * 背景处理使用的风格
     */
    @SerializedName("backstyle")
    private String backStyle;

    @SerializedName("backfilterName")
    private String backFilterName;

    @SerializedName("backfilterLevelForAndroid")
    private Integer backFilterLevel;

    @SerializedName("faceLiquify")
    private List<FaceLiquify> faceLiquify;

    /**
     * 1 表示带有3D贴纸
     */
    @SerializedName("has3DSticker")
    private Integer has3DSticker;

    /**
     * 是否渲染2D贴纸，0 渲染，1 不渲染
     */
    @SerializedName("no2DSticker")
    private Integer no2DSticker;

    /**
     * 3D贴纸的数量
     */
    @SerializedName("3DStickerCount")
    private Integer threeDStickerCount;

    /**
     * 脸部数量的限制
     */
    @SerializedName("facesLimit")
    private Integer facesLimit;

    /**
     * 距离相机距离限制
     */
    @SerializedName("distanceLimit")
    private Float distanceLimit;

    @SerializedName("blendMode")
    private String blendMode;

    @SerializedName("notApplyBlendModeFolderList")
    private String notApplyBlendModeFolderList;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public String getStyle() {
        return this.style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    /**
     * When the flag is present, only the value 1 gives true; for example 0 or 2 gives false. When
     * it is absent, a configured eyeScaleLevel of 0.3 alone is enough to return false.
     */
    public boolean getFaceShapingAdjustable() {
        if (faceShapingAdjustable == null) {//没配置该参数的特效，仅当脸部调整参数都未配置时可调整
            return eyeScaleLevel == null && faceLiftLevel == null;
        }
        return faceShapingAdjustable == 1;
    }

    /**
     * A missing value reads as 0, the same as an explicit 0.
     */
    public float getEyeScaleLevel() {
        if (eyeScaleLevel == null) {
            return 0;
        } else {
            return eyeScaleLevel;
        }
    }

    public float getFaceLiftLevel() {
        if (faceLiftLevel == null) {
            return 0;
        } else {
            return faceLiftLevel;
        }
    }

    /**
     * Shifts the JSON group id to a zero-based index, so 3 becomes 2. An absent value gives -1,
     * and a JSON value of 0 gives -1 as well.
     */
    public int getFilterGrooupID() {

        if (filterGroupIdForAndroid == null) {
            return -1;
        }
        return filterGroupIdForAndroid - 1 ;
    }

    public String getFilterName() {
        return this.filterName;
    }


    /**
     * A missing level reads as 0; getBackFilterLevel below uses the same rule.
     */
    public int getFilterLevel() {
        return filterLevel != null ? filterLevel : 0;
    }

    public String getBackStyle() {
        return backStyle;
    }

    public void setBackStyle(String backStyle) {
        this.backStyle = backStyle;
    }

    public String getBackFilterName() {
        return backFilterName;
    }

    public int getBackFilterLevel() {
        return backFilterLevel != null ? backFilterLevel : 0;
    }

    public List<FaceLiquify> getFaceLiquifyList() {
        return faceLiquify;
    }

    /**
     * True whenever the key was present, even for an empty list, so callers iterating
     * getFaceLiquifyList can still see zero entries.
     */
    public boolean hasFaceLiquify() {
        return faceLiquify != null;
    }

    /**
     * A null or non-1 value counts as no 3D sticker; isNo2DSticker below follows the same rule.
     */
    public boolean getHas3DSticker() {
        return has3DSticker != null && has3DSticker == 1;
    }

    public boolean isNo2DSticker() {
        return no2DSticker != null && no2DSticker == 1;
    }

    /**
     * 获取3DSticker数量
     */
    public int get3DStickerCount() {
        // The count is 0 whenever the flag is off, even if 3DStickerCount is set. With the flag on
        // and no count given, it falls back to 1.
        if (!getHas3DSticker()) {
            return 0;
        } else {
            return threeDStickerCount != null ? threeDStickerCount : 1;
        }
    }

    public StickerResource getStickerResource() {
        return stickerResource;
    }

    public void setStickerResource(StickerResource stickerResource) {
        this.stickerResource = stickerResource;
    }

    /**
     * -1 marks that no face limit was configured; getDistanceLimit uses -1f in the same way.
     */
    public int getFacesLimit() {
        return facesLimit == null ? -1 : facesLimit;
    }

    public float getDistanceLimit() {
        return distanceLimit == null ? -1f : distanceLimit;
    }

    /**
     * Returns an empty string instead of null, so callers can compare without a null check.
     */
    public String getBlendMode() {
        return blendMode == null ? "" : blendMode;
    }

    /**
     * Splits on commas without trimming, so "a,b" gives [a, b] while "a, b" gives [a, " b"]. A
     * non-empty value yields the fixed-size list from Arrays.asList; null or "" yields a new empty
     * ArrayList.
     */
    public List<String> getNotApplyBlendFolderList() {
        if (!TextUtils.isEmpty(notApplyBlendModeFolderList)) {
            return Arrays.asList(notApplyBlendModeFolderList.split(","));
        }
        return new ArrayList<>();
    }

    /**
     * The smoothing value defaults to 0 when the key is absent.
     */
    public float getFilterSkinSmoothValue() {
        return filterSkinSmoothValue == null ? 0 : filterSkinSmoothValue;
    }
}
