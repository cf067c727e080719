package com.bravonex.imagelib.filter;

import android.content.Context;
import android.graphics.PointF;

import com.bravonex.imagelib.bitmap.ImageAdjustments;
import com.bravonex.imagelib.filter.base.FilterCreator;
import com.bravonex.imagelib.filter.base.FilterParams;
import com.bravonex.imagelib.filter.builders.BlendFilterBuilder;
import com.bravonex.imagelib.filter.builders.CloudCurveListFilterCreator;
import com.bravonex.imagelib.filter.builders.CloudNormalOverlayFilterCreator;
import com.bravonex.imagelib.filter.builders.CloudScreenToneFilterCreator;
import com.bravonex.imagelib.filter.builders.CloudSkinLookupFilterCreator;
import com.bravonex.imagelib.filter.builders.Glitch2FilterFactory;
import com.bravonex.imagelib.filter.builders.Glitch3FilterFactory;
import com.bravonex.imagelib.filter.builders.GlitchFilterFactory;
import com.bravonex.imagelib.filter.builders.GrayLineFilterBuilder;
import com.bravonex.imagelib.filter.builders.NoiseFilterBuilder;
import com.bravonex.imagelib.filter.builders.SkinSmoothFilterBuilder;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterInfoLoader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSkyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.face.FaceLiquify;
import jp.co.cyberagent.android.gpuimage.face.StickerConfig;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;

/**
 * Turns the selected filter (and the picture's adjustments) into a GPUImage filter chain: a cloud filter (or a built-in
 * one, described in the filter_info asset) goes to the creator its type and parameters call for; adjustments, strength (alpha), glitch offsets and the dark corner are
 * appended. Also holds the camera's face-shaping state.
 */
public class FilterManager {
    public static final int TYPE_GLITCH = 139, TYPE_GLITCH2 = 143, TYPE_GLITCH3 = 145;
    private final Context context;
    private IFilterInfo filterInfo;
    private FilterGroupInfo filterGroupInfo;
    private ImageAdjustments.AdjustParams adjustParams = new ImageAdjustments.AdjustParams();
    private final Map<FilterEffectMapper.EffectType, Float> effectValues = new EnumMap<>(FilterEffectMapper.EffectType.class);
    private int alpha = 100, filterId, faceShaping, rotation, width, height, surfaceWidth, surfaceHeight;
    private boolean flipHorizontal, flipVertical, darkCorner, filterOption = true, syncRender, reuseBitmap, reuseFilter,
            videoMode, asyncMode, glThreadMode, useSrcTex, cameraMode, livePreview, editMode = true, faceEffectEnabled,
            rotationChanged, saving, animalVisionMode;
    private float bigEyeScale, thinFaceScalePortrait, thinFaceScaleLandscape;
    private List<FaceLiquify> faceLiquifyList = new ArrayList<>();
    private PosterWowConfig posterWowConfig;
    private StickerConfig faceSticker;

    public FilterManager(Context context) { this.context = context; }

    /** Saturation factor (0..2) from a -100..100 adjustment value. */
    public static float toSaturation(int value) { return 1f + Math.max(-100, Math.min(100, value)) / 100f; }

    /** Saturation factor from a 0..200 progress value (100 = unchanged). */
    public static float saturationFromProgress(int progress) { return Math.max(0, Math.min(200, progress)) / 100f; }

    /** Animal-vision stickers have a style starting with "animal". */
    public static boolean isAnimalVisionStyle(String style) { return style != null && style.toLowerCase().startsWith("animal"); }

    public void setFilterInfo(IFilterInfo info) { filterInfo = info; if (info != null) filterId = info.getFilterId(); }
    public IFilterInfo getFilterInfo() { return filterInfo; }
    public IFilterInfo getCurrentFilter() { return filterInfo; }
    public IFilterInfo getFilterSource() { return filterInfo; }
    public void setFilterGroupInfo(FilterGroupInfo group) { filterGroupInfo = group; }
    public FilterGroupInfo getFilterGroupInfo() { return filterGroupInfo; }
    public void setFilterId(int id) { filterId = id; }
    public int getFilterId() { return filterId; }
    public void setImageProperty(ImageAdjustments.AdjustParams params) { setAdjustParams(params); }
    public void setAdjustParams(ImageAdjustments.AdjustParams params) { adjustParams = params == null ? new ImageAdjustments.AdjustParams() : params; }
    public ImageAdjustments.AdjustParams getAdjustParams() { return adjustParams; }
    public void setAlpha(int alpha) { this.alpha = Math.max(0, Math.min(100, alpha)); }
    public int getAlpha() { return alpha; }
    public void setEffectValue(FilterEffectMapper.EffectType type, float value) { effectValues.put(type, value); }
    public Float getEffectValue(FilterEffectMapper.EffectType type) { return effectValues.get(type); }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
    public void setSurfaceSize(int width, int height) { surfaceWidth = width; surfaceHeight = height; }
    public void setRotation(int rotation, boolean flipHorizontal, boolean flipVertical) { this.rotation = rotation; this.flipHorizontal = flipHorizontal; this.flipVertical = flipVertical; }
    public void setRotationChanged(boolean changed) { rotationChanged = changed; }
    public void setDarkCorner(boolean enabled) { darkCorner = enabled; }
    public boolean isDarkCorner() { return darkCorner; }
    public void setFilterOption(boolean adjustable) { filterOption = adjustable; }
    public void setSyncRender(boolean sync) { syncRender = sync; }
    public boolean isSyncRender() { return syncRender; }
    public void setReuseBitmap(boolean reuse) { reuseBitmap = reuse; }
    public boolean isReuseBitmap() { return reuseBitmap; }
    public void setReuseFilter(boolean reuse) { reuseFilter = reuse; }
    public void setVideoMode(boolean video) { videoMode = video; }
    public void setAsyncMode(boolean async) { asyncMode = async; }
    public void setGlThreadMode(boolean glThread) { glThreadMode = glThread; }
    public void setUseSrcTex(boolean use) { useSrcTex = use; }
    public void setCameraMode(boolean camera) { cameraMode = camera; }
    public void setLivePreview(boolean live) { livePreview = live; }
    public void setEditMode(boolean edit) { editMode = edit; }
    public void setFaceEffectEnabled(boolean enabled) { faceEffectEnabled = enabled; }
    public void setSaving(boolean saving) { this.saving = saving; }
    public void setAnimalVisionMode(boolean mode) { animalVisionMode = mode; }
    public void setFaceSticker(StickerConfig sticker) { faceSticker = sticker; }
    public void setPosterWowConfig(PosterWowConfig config) { posterWowConfig = config; }
    public void setFaceShaping(int kind) { faceShaping = kind; }
    public int getFaceShaping() { return faceShaping; }
    public void setBigEyeScale(float scale) { bigEyeScale = scale; }
    public void setThinFaceScale(boolean portrait, float scale) { if (portrait) thinFaceScalePortrait = scale; else thinFaceScaleLandscape = scale; }
    public void setFaceLiquifyList(List<FaceLiquify> list) { faceLiquifyList = list == null ? new ArrayList<>() : list; }
    public List<FaceLiquify> getFaceLiquifyList() { return faceLiquifyList; }

    /** The face filters need key points while a face sticker or face shaping is on. */
    public boolean needsFacePoints() { return faceEffectEnabled && (faceSticker != null || faceShaping != 0); }

    /** Brightness (-0.5..0.5) of the camera's brightness bar, progress 0..100 with 50 unchanged. */
    public float getBrightness(int progress) { return (Math.max(0, Math.min(100, progress)) - 50) / 100f; }

    public GPUImageFilterGroup createCloudFilter(CloudFilterInfo info, int width, int height, ImageAdjustments.AdjustParams params, boolean forSave) {
        return createFilter(info, width, height, params, forSave);
    }

    /** The whole chain for the filter (null: adjustments only) at the given size. */
    public GPUImageFilterGroup createFilter(IFilterInfo info, int width, int height, ImageAdjustments.AdjustParams params, boolean forSave) {
        List<GPUImageFilter> filters = new ArrayList<>();
        // A built-in filter goes to its creator with the type and parameters that filter_info gives it.
        if (info instanceof LocalFilterInfo) info = FilterInfoLoader.loadBuiltInFilterInfo(info.getId());
        if (info instanceof CloudFilterInfo) {
            FilterParams fp = new FilterParams();
            fp.setValue(0, width);
            fp.setValue(1, height);
            fp.setValue(2, !filterOption);
            fp.setValue(7, this.width > 0 ? this.width : width);
            fp.setValue(8, this.height > 0 ? this.height : height);
            List<GPUImageFilter> made = creatorFor((CloudFilterInfo) info).createFilters(fp);
            if (made != null) filters.addAll(made);
            applyEffectValues(filters, ((CloudFilterInfo) info).type);
            // A sky blend already mixes the strength in as its own opacity.
            if (alpha < 100 && !filters.isEmpty() && !(filters.get(0) instanceof GPUImageSkyBlendFilter)) filters.add(new GPUImageOpacityFilter(alpha / 100f));
        }
        addAdjustments(filters, params == null ? adjustParams : params);
        if (darkCorner) filters.add(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.3f, 0.75f));
        if (filters.isEmpty()) filters.add(new GPUImageFilter());
        return new GPUImageFilterGroup(filters);
    }

    /** The creator for a cloud filter: glitch types by number, chained filters by their chain list, others by the parameters they carry. */
    FilterCreator creatorFor(CloudFilterInfo info) {
        if (info.type == TYPE_GLITCH) return new GlitchFilterFactory(context, info);
        if (info.type == TYPE_GLITCH2) return new Glitch2FilterFactory(context, info);
        if (info.type == TYPE_GLITCH3) return new Glitch3FilterFactory(context, info);
        if (info.chains != null && !info.chains.isEmpty()) return new CloudCurveListFilterCreator(this, context, info);
        android.os.Bundle e = info.extra == null ? new android.os.Bundle() : info.extra;
        if (e.containsKey("motion_blur_size") || e.containsKey("color_finish")) return new NoiseFilterBuilder(info);
        if (e.containsKey("texture") && e.containsKey("temperature")) return new com.bravonex.imagelib.filter.builders.SkyBlendFilterFactory(info, alpha / 100f);
        if (e.containsKey("grayline")) return new GrayLineFilterBuilder(context, info);
        if (e.containsKey("lookup") || e.containsKey("blend_color") || e.containsKey("skin_smooth")) return new CloudSkinLookupFilterCreator(context, info);
        if (e.containsKey("hue")) return new CloudNormalOverlayFilterCreator(this, context, info);
        if (e.containsKey("saturation")) return new BlendFilterBuilder(this, context, info);
        if (e.containsKey("screen")) return new CloudScreenToneFilterCreator(this, context, info);
        return new SkinSmoothFilterBuilder(e.containsKey("skin"));
    }

    private void applyEffectValues(List<GPUImageFilter> filters, int type) {
        Float offset = effectValues.get(FilterEffectMapper.toEffectType(type));
        if (offset == null) return;
        for (GPUImageFilter f : filters) if (f instanceof GPUImageGlitchFilter) ((GPUImageGlitchFilter) f).setOffset(offset);
    }

    /** Lightness, contrast, saturation, hue (each -100..100) and sharpness, only those that differ from neutral. */
    private static void addAdjustments(List<GPUImageFilter> filters, ImageAdjustments.AdjustParams p) {
        if (p.lightness != 0) filters.add(new GPUImageBrightnessFilter(p.lightness / 200f));
        if (p.contrast != 0) filters.add(new GPUImageContrastFilter(1f + p.contrast / 100f));
        if (p.saturation != 0) filters.add(new GPUImageSaturationFilter(toSaturation(p.saturation)));
        if (p.hue != 0) filters.add(new GPUImageHueFilter(p.hue * 1.8f));
        if (p.sharpness != 0f) filters.add(new GPUImageSharpenFilter(p.sharpness));
    }
}
