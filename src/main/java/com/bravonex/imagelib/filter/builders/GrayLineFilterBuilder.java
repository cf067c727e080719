/*
 * Builds a grayscale line look as three or four GPUImage filters. The chain starts with a screen
 * blend using a texture from the cloud filter's extra bundle, followed by a gray line filter whose
 * fragment shader is read from the app assets and a fixed vignette. createFilters reads the sizes
 * from FilterParams, configures each stage and returns them in that order. The gray line stage is
 * left out when its shader text can't be read.
 */
package com.bravonex.imagelib.filter.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.imagelib.filter.base.BaseFilterCreator;
import com.bravonex.imagelib.filter.base.FilterParams;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayLineFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlend2Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class GrayLineFilterBuilder extends BaseFilterCreator {
    private final Context context;
    private final CloudFilterInfo filterInfo;

    public GrayLineFilterBuilder(Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams param) {
        List<GPUImageFilter> gpuImageFilters = new ArrayList<>();
        int outWidth = (Integer)param.getValue(7);
        int outHeight = (Integer)param.getValue(8);
        int inWidth = (Integer) param.getValue(0);
        int inHeight = (Integer) param.getValue(1);

        Bundle bundle = filterInfo.extra;
        //screen
        GPUImageScreenBlend2Filter screenFilter2 = new GPUImageScreenBlend2Filter();
        String screenPath2 = filterInfo.getFilePath(bundle.getString("screen"));
        if(!TextUtils.isEmpty(screenPath2)){
            Bitmap bitmap = loadThumbnail(screenPath2, inWidth, inHeight, outWidth, outHeight);
            screenFilter2.setBitmap(bitmap);
            // The mix entry sets the blend strength of the screen texture. A missing or empty
            // entry falls back to 0.6.
            String mixString = bundle.getString("mix");
            if (!TextUtils.isEmpty(mixString)) {
                float mix = parseFloatOrZero(mixString);
                screenFilter2.setMix(mix);
            } else {
                screenFilter2.setMix(0.6f);
            }
        }
        // The screen filter is added even when no texture was set, so the list always starts with
        // it.
        gpuImageFilters.add(screenFilter2);

        String grayLineFilterFragmentShaderString = null;
        InputStream is = null;
        // The shader is read again on every call. A read error is printed and leaves the string
        // null. The finally block closes the stream whether or not reading failed, and a close
        // error is only printed.
        try {
            is = context.getAssets().open("glsl/grayline_fragment_shader.glsl");
            grayLineFilterFragmentShaderString = StoragePaths.readString(is, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(grayLineFilterFragmentShaderString)) {
            GPUImageGrayLineFilter filterGrayLine = new GPUImageGrayLineFilter(grayLineFilterFragmentShaderString);
            gpuImageFilters.add(filterGrayLine);
        }

        // Sets the vignette center at (0.5, 0.5) in texture coordinates with a black color. The
        // darkening starts at distance 0.5 and ends at 0.75.
        GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(new PointF(0.5f, 0.5f),
                new float[]{0.0f, 0.0f, 0.0f}, 0.5f, 0.75f);
        gpuImageFilters.add(vignetteFilter);
        return gpuImageFilters;
    }
}
