/*
 * Supplies the image editing library with app-specific answers through ImageEditHost: which
 * activities to open, where and at which sizes to save, and how to start the free-crop picker.
 * Most reporting hooks are empty, isEventOn always returns false, and the process-id helpers
 * delegate to LocaleUtils.
 */
package com.bravonex.app.filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.BannerTracker;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.DeviceInfo;
import com.bravonex.app.release.PathUtil;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.common.LocaleUtils;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.sns.SnsCallback;
import com.bravonex.cloudlib.sns.api.material.MaterialListApi;
import com.bravonex.imagelib.ImageEditHost;
import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageClientProxyImplement implements ImageEditHost {

    public void handleException(Context context, int pid, String process) {
    }

    public Class<?> getHomeActivityClass() {
        return MainPage.class;
    }

    @Override
    public void setBugTracker(String bugTracker) {
        BannerTracker.log(bugTracker);
    }

    @Override
    public Integer[] getSaveLengths(Context context, String path) {
        //build cropMaxLengths
        Integer[] cropMaxLengths = new Integer[]
                {
                        1660, 1024, 960, 720, 640, 480, 320
                };
        ArrayList<Integer> cropMaxList = new ArrayList<Integer>(
                Arrays.asList(cropMaxLengths));
        if (DeviceInfo.canSave1660(context)) {
            cropMaxList.add(0, 1660);
        }
        if (DeviceInfo.canSave2048(context)) {
            cropMaxList.add(0, 2048);
        }
        cropMaxLengths = new Integer[cropMaxList.size()];
        cropMaxList.toArray(cropMaxLengths);
        cropMaxLengths = BitmapIo.filterSaveLengths(context, path,
                cropMaxLengths, -1);
        Log.d("getSaveLengths", "save min length is " + Arrays.toString(cropMaxLengths));
        return cropMaxLengths;
    }

    @Override
    public Integer[] getSaveLengths(Context context, String path, int imageMinSizeLimit) {
        Integer[] cropMaxLengths = null;
        if (imageMinSizeLimit >= 1280) {
            cropMaxLengths = new Integer[]{
                    1920, 1660, 1024, 960, 720, 640, 480, 320
            };
        } else {
            cropMaxLengths = new Integer[]{
                    1660, 1024, 960, 720, 640, 480, 320
            };
        }
        ArrayList<Integer> cropMaxList = new ArrayList<Integer>(
                Arrays.asList(cropMaxLengths));
        cropMaxLengths = new Integer[cropMaxList.size()];
        cropMaxList.toArray(cropMaxLengths);
        cropMaxLengths = BitmapIo.filterSaveLengths(context, path,
                cropMaxLengths, -1);
        Log.d("getSaveLengths", "save min length is " + Arrays.toString(cropMaxLengths));
        return cropMaxLengths;
    }

    @Override
    public String getSavePath(Context context) {
        return PathUtil.getSavePath(context);
    }

    @Override
    public void reportEglCoreCreateFailed(String s) {
    }

    @Override
    public void reportMediaCodecConfigFailed(int stage, String reason, int extract, int render) {
    }

    @Override
    public void reportIncompleteFrameBuffer(int width, int height, int status) {
    }

    @Override
    public void reportUnSupportMediaCodec(int versionCode) {
    }

    @Override
    public void reportFPS(int type, String type2, int fps) {
    }

    @Override
    public void reportResolutionToInfoc(int width, int height, int cameraType) {
    }

    public void savePID(Bundle outState) {
        LocaleUtils.stampProcessId(outState);
    }

    public boolean isNewProcess(Bundle savedInstanceState) {
        return LocaleUtils.isOtherProcess(savedInstanceState);
    }

    public boolean isEventOn(Context context, ImageEditHost.HostMode mode) {
        return false;
    }

    @Override
    public Class<?> getStoreClass() {
        return StoreActivity.class;
    }

    @Override
    public String getDefaultPath(Context context) {
        // The folder is named after the app_name string resource, so it follows the app's
        // localized name.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + context.getString(R.string.app_name);
    }

    @Override
    public void toFreeCrop(Context context, FaceStickerInfo stickerInfo) {
        Intent intent = new Intent();
        AppPreferences.getInstance().setEntryMode(0);
        AppConfig.freeCropMode = true;
        ImageContainer.getInstance().setImages(null);
        ImageContainer.getInstance().setImageCount(1);
        // The extras mark the launch as camera free crop, set the entry source to 9 and hide GIFs;
        // the sticker is attached only when one is given.
        intent.putExtra("from_camera_free_crop", true);
        intent.putExtra("image_selector_enter_from", (byte) 9);
        intent.putExtra("extra_disable_gif_shown", true);
        if (null != stickerInfo) {
            intent.putExtra("extra_face_sticker_item", stickerInfo);
        }
        // The container flag decides which picker activity receives the same extras.
        if (ImageContainer.getInstance().isEnableImageSelectWithLayout()) {
            intent.setClass(context, ImageSelectorWithLayout.class);
        } else {
            intent.setClass(context, ImageSelector.class);
        }
        // The intent carries no flags, so context must be one that can start an activity directly.
        context.startActivity(intent);
    }

    @Override
    public void updateMaterialList(SnsCallback callback) {
        MaterialListApi.updateMaterialList(callback);
    }

    @Override
    public int getPhotoFormat(Context context) {
        // Returns format 1 when the device check passes, otherwise 2.
        return DeviceInfo.usesFirstPhotoFormat(context) ? 1 : 2;
    }

    @Override
    public boolean isSingleEditMode() {
        return AppConfig.mode == 5;
    }
}
