/*
 * Builds a single GPUImageNoiseFilter configured from the cloud filter's extra bundle. It takes an
 * optional lookup texture decoded at the input size, a motion blur size and angle, and a gray
 * finishing color. Each setting has a default that is used when its bundle entry is missing or
 * empty.
 */
package com.bravonex.imagelib.filter.builders;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.filter.base.BaseFilterCreator;
import com.bravonex.imagelib.filter.base.FilterParams;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNoiseFilter;

public class NoiseFilterBuilder extends BaseFilterCreator {

    private final CloudFilterInfo filterInfo;

    public NoiseFilterBuilder(CloudFilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams param) {
        List<GPUImageFilter> gpuImageFilters = new ArrayList<>();
        int inWidth = (int) param.getValue(0);
        int inHeight = (int) param.getValue(1);

        Bundle bundle = filterInfo.extra;
        // lookupBitmap stays null when the bundle has no lookup entry, and it is passed on as null
        // to the noise filter constructor.
        Bitmap lookupBitmap = null;
        String lookupValue = bundle.getString("lookup");
        if (!TextUtils.isEmpty(lookupValue)) {
            String lookupPath = filterInfo.getFilePath(lookupValue);
            lookupBitmap = BitmapIo.decodeBitmap(lookupPath, inWidth, inHeight);
        }

        String motionBlurSizeString = bundle.getString("motion_blur_size");
        String motionBlurAngleString = bundle.getString("motion_blur_angle");
        String colorFinishString = bundle.getString("color_finish");

        // The defaults are no motion blur (size and angle 0) and a mid-gray finish of {0.5, 0.5,
        // 0.5, 1.0}.
        float motionBlurSize = 0.0f;
        float motionBlurAngle = 0.0f;
        float[] noiseColorFinish = new float[]{0.5f, 0.5f, 0.5f, 1.0f};

        if (!TextUtils.isEmpty(motionBlurSizeString)) {
            motionBlurSize = parseFloatOrZero(motionBlurSizeString);
        }
        if (!TextUtils.isEmpty(motionBlurAngleString)) {
            motionBlurAngle = parseFloatOrZero(motionBlurAngleString);
        }
        // One number sets all three color channels, and alpha stays fixed at 1. For example, "0.8"
        // gives {0.8, 0.8, 0.8, 1.0}.
        if (!TextUtils.isEmpty(colorFinishString)) {
            float colorFinish = parseFloatOrZero(colorFinishString);
            noiseColorFinish = new float[]{colorFinish, colorFinish, colorFinish, 1.0f};
        }

        GPUImageNoiseFilter noiseFilter = new GPUImageNoiseFilter(lookupBitmap);
        noiseFilter.setMotionBlurSize(motionBlurSize);
        noiseFilter.setMotionBlurAngle(motionBlurAngle);
        noiseFilter.setNoiseColorFinish(noiseColorFinish);

        gpuImageFilters.add(noiseFilter);
        return gpuImageFilters;
    }
}
