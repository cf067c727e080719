/*
 * Defines the callbacks that image-editing code uses to get storage paths, save format and output
 * sizes from the hosting app, to refresh material lists, and to report camera resolution, frame
 * rate, media codec, frame buffer and EGL failures. Implementations supply the app-specific
 * behavior.
 */
package com.bravonex.imagelib;

import android.content.Context;

import com.bravonex.baselib.sns.SnsCallback;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;

public interface ImageEditHost {

    public enum HostMode{
        ;
    }


    /** 转私有素材裁剪页 */
    void toFreeCrop(Context context, FaceStickerInfo sticker);

    /** 获取保存路径 */
    String getSavePath(Context context);
    /** 图片保存格式 */
    int getPhotoFormat(Context context);
    /** 根据asp获取长宽 */
    Integer[] getSaveLengths(Context context, String path);
    /** 根据asp获取长宽 */
    Integer[] getSaveLengths(Context context,String path, int imageMinSizeLimit);
    /** 获取默认路径 */
    String getDefaultPath(Context context);

    /** 设置buglu */
    void setBugTracker(String tracker);

    /**
     * The outcome reaches the caller through the SnsCallback instead of a return value.
     */
    void updateMaterialList(SnsCallback callback);

    /** 上报分辨率 */
    void reportResolutionToInfoc(int width, int height, int cameraType);
    /** 媒体编码配置失败 */
    void reportMediaCodecConfigFailed(int width, String mediamine, int height, final int time);
    /** 上报未完全成功的帧缓存 */
    void reportIncompleteFrameBuffer(int width, int height, int status);
    /** 上报不支持的媒体编码 */
    void reportUnSupportMediaCodec(final int time);
    /** 上报使用的帧率和设备 */
    void reportFPS(int type, String path, final int time);
    /** 上报EglCore失败 */
    void reportEglCoreCreateFailed(String des);
    /** 获取保存Class */
    Class<?> getStoreClass();
    /** 是否是单体编辑 */
    boolean isSingleEditMode();
}
