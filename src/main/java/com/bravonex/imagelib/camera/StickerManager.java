/*
 * Turns sticker and filter choices into calls on a CameraController2 renderer and copies the
 * chosen sticker's settings into static CameraConfig fields. applyLocalFilter is the only method
 * that assigns the renderer, so it must run before the others that use it. applySticker looks up a
 * config by sticker id and hands it to applyStickerConfig. That method sets animal vision, the
 * poster config, 2D/3D sticker drawing and the face-shaping mode, then reports the config and mode
 * on the UI thread through StickerApplyCallback. The liquify helpers turn a 0–100 strength into
 * big-eye and thin-face intensities, or pass per-face values.
 */
package com.bravonex.imagelib.camera;

import android.app.Activity;
import android.text.TextUtils;

import com.bravonex.imagelib.bitmap.ImageAdjustments;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;
import com.bravonex.imagelib.resources.facesticker.FaceStickerHelper;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;
import com.bravonex.imagelib.resources.facesticker.FreeCropFaceStickerManager;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.face.BlingConfig;
import jp.co.cyberagent.android.gpuimage.face.DefaultFaceStickerHelper;
import jp.co.cyberagent.android.gpuimage.face.FaceLayer;
import jp.co.cyberagent.android.gpuimage.face.FaceLiquify;
import jp.co.cyberagent.android.gpuimage.face.StickerConfig;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;

public class StickerManager {
    public static final Set<Long> SPECIAL_IDS = new HashSet<Long>(Arrays.asList(
            139L));
    public Placeholder state = null;
    private IFilterInfo filterInfo;
    private FilterGroupInfo filterGroup;
    private CameraController2 renderer;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private Activity activity;
    /**
     * Last mode passed to setLiquifyMode, read by the callback that applyStickerConfig posts.
     */
    private int liquifyMode;

    public StickerManager(Activity activity) {
        this.activity = activity;
        this.screenWidth = this.activity.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = this.activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Creates a fresh LocalFilterInfo for typeId, applies it with second argument 0, and stores
     * the controller for every later call.
     */
    public void applyLocalFilter(CameraController2 controller, int typeId) {
        this.renderer = controller;
        filterInfo = new LocalFilterInfo(typeId);
        this.renderer.setFilter(filterInfo, 0);
    }


    public void setAlphaBlend(int value) {
        this.renderer.setFilterBlend(FilterEffectMapper.EffectType.ALPHA_BLEND, value);
    }

    public void applySticker(int stickerId, final StickerApplyCallback callback, boolean setState) {
        StickerConfig config;
        PosterWowConfig posterWowConfig;
        posterWowConfig = FaceStickerHelper.getPosterConfig(stickerId);
        // Ids of 10000 and above are looked up as free-crop stickers, and cachedName takes the
        // sticker's logo url when one is found. Lower ids try a bling config first, pass it to the
        // renderer, and clear cachedName. The poster config is fetched for every id.
        if (stickerId >= 10000) {
            FaceStickerInfo faceStickerInfo = FreeCropFaceStickerManager.getInstance().findById(stickerId);
            config = FaceLayer.getFreeCropStickerConfig(stickerId);
            if (faceStickerInfo != null) {
                CameraConfig.cachedName = faceStickerInfo.logoUrl;
            }
        } else {
            BlingConfig blingConfig = FaceStickerHelper.getBlingConfig(stickerId);
            if (blingConfig != null) {
                config = blingConfig;
                renderer.setBlingConfig(blingConfig);
            } else {
                config = FaceLayer.getStickerConfig(stickerId);
            }
            CameraConfig.cachedName = "";
        }

        applyStickerConfig(stickerId, config, posterWowConfig, callback, setState);
    }

    public void applyStickerConfig(final int stickerId, final StickerConfig config,
                                   PosterWowConfig posterWowConfig,
                                   final StickerApplyCallback callback, boolean setState) {
        // The type wins over the style: the style is used only when the type is empty, and
        // "default" remains when config is null.
        String style = "default";

        if (config != null) {
            style = config.getType();
            if (TextUtils.isEmpty(style)) {
                style = config.getStyle();
            }
            config.getBackFilterName();
        }

        // config may be null here and below, in which case the default style values are used.
        if (config != null && FilterManager.isAnimalVisionStyle(config.getStyle())) {
            if (renderer != null) {
                renderer.setAnimalVisionMode(CameraConfig.filterType == CameraConfig.selectedType);
            }
        } else {
            if (renderer != null) {
                renderer.setAnimalVisionMode(false);
            }
        }

        if (renderer != null) {
            renderer.setPosterWowConfig(posterWowConfig);
        }
        CameraConfig.filterName = style;
        CameraConfig.modelName = config != null ? config.getBackFilterName() : null;
        // Bling configs and a null config clear the blend key; other configs supply their blend
        // mode.
        if (config == null || config instanceof BlingConfig) {
            CameraConfig.stringKey = "";
        } else {
            CameraConfig.stringKey = config.getBlendMode();
        }
        CameraConfig.filterNames = config != null ? config.getNotApplyBlendFolderList() : null;
        CameraConfig.posterConfig = posterWowConfig;

        // Unlike the calls above, these are not null-checked, so applyLocalFilter must already
        // have set the renderer.
        this.renderer.setStickerId(stickerId);
        this.renderer.setDraw2dEnabled(config == null || !config.isNo2DSticker());
        // 3D stickers are enabled with the config's count only when the config has them and the
        // device is not in the helper's blacklist; otherwise they are disabled with count 0.
        if (config != null && config.getHas3DSticker() && !DefaultFaceStickerHelper.isDeviceMatchBlackList()) {
            this.renderer.setStickerEnabled(true, config.get3DStickerCount());
        } else {
            this.renderer.setStickerEnabled(false, 0);
        }

        // A config with face liquify always gets mode 2. Otherwise the mode is 0 for id 0, for a
        // 3D sticker, or when the renderer reports animal vision (as just set above), zoom, poster
        // or bling. Remaining stickers get 0 on devices in list 3 and 1 elsewhere.
        if (stickerId == 0 || (renderer != null && (renderer.isAnimalVisionMode()
                || renderer.supportsZoom() || renderer.hasPosterWowConfig() || renderer.hasBlingConfig())) || (config != null && config.getHas3DSticker())) {
            if (config != null && config.hasFaceLiquify()) {
                setLiquifyMode(2);
            } else {
                setLiquifyMode(0);
            }
        } else {
            if (config != null && config.hasFaceLiquify()) {
                setLiquifyMode(2);
            } else if (CameraController.getInstance().isDeviceInList(3)) {
                setLiquifyMode(0);
            } else {
                setLiquifyMode(1);
            }
        }

        // The posted runnable reads liquifyMode when it runs, so a setLiquifyMode call made before
        // then changes the reported mode.
        if (callback != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onStickerApplied(config, setState, liquifyMode);
                }
            });
        }
    }

    /**
     * 重新应用当前滤镜
     */
    public void reapplyFilter() {
        renderer.setFilter(filterInfo, 0);
    }

    public void applyFilterGroup(FilterGroupInfo info, IFilterInfo filterInfo) {
        filterInfo.getId();
        this.filterGroup = info;
        this.filterInfo = filterInfo;
        // The second argument is 1 when CameraConfig.beautyEnabled is set, else 0, whereas
        // reapplyFilter always passes 0.
        renderer.setFilter(filterInfo, CameraConfig.beautyEnabled ? 1 : 0);
        this.filterInfo = filterInfo;

    }

    /**
     * 设置是否显示黑边
     *
     * @param enabled
     */
    public void setDarkCornerEnabled(boolean enabled) {
        this.renderer.setDarkCornerEnabled(enabled);
    }

    public void setLiquifyMode(int mode) {
        renderer.setFaceShaping(mode);
        liquifyMode = mode;
    }

    public void setLiquifyStrength(int strength) {
        // Example: strength 50 gives 0.5 × 0.8 = 0.4 for both big eye and thin face, and strength
        // 100 gives 0.8.
        float intensity = ((float) strength / 100f) * 0.8f;
        setBigEyeIntensity(intensity);
        setThinFaceIntensity(intensity);
    }

    public void setBigEyeIntensity(float intensity) {
        this.renderer.setBigEye(intensity);
    }

    public void setThinFaceIntensity(float intensity) {
        this.renderer.setThinFace(intensity);
        // Clears per-face liquify values so that only the uniform intensity applies.
        this.renderer.setFaceLiquify((List<FaceLiquify>) null);
    }

    public void setLiquifyFaces(List<FaceLiquify> faces) {
        // The opposite of setThinFaceIntensity: per-face values are set and the uniform thin face
        // is reset to 0.
        this.renderer.setFaceLiquify(faces);
        // reset thin face strength
        this.renderer.setThinFace(0.0f);
    }

    /**
     * 设置混合效果强度
     */
    public void setBlendEffect(FilterEffectMapper.EffectType type, float strength) {
        this.renderer.setFilterBlend(type, strength);
    }

    public void setBrightness(int value) {
        this.renderer.setBrightness(value);
    }

    public ImageAdjustments.AdjustParams createEmptyInfo() {
        return new ImageAdjustments.AdjustParams();
    }

    public IFilterInfo getFilterInfo() {
        return this.filterInfo;
    }

    public FilterGroupInfo getFilterGroup() {
        return this.filterGroup;
    }

    public int getFilterType() {
        // Returns 0 when no filter has been applied yet.
        if (this.filterInfo != null) {
            return this.filterInfo.getId();
        }
        return 0;
    }

    public interface StickerApplyCallback {
        void onStickerApplied(StickerConfig config, boolean setState, int liquifyMode);
    }

    public static class Placeholder {

    }


}
