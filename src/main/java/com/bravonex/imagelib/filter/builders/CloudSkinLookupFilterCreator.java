/*
 * Builds a variable chain from a CloudFilterInfo's extra bundle, in which each stage appears only
 * when its key is present. The stages are tone curve ("acv"), skin smoothing ("skin_smooth"),
 * lookup ("lookup"), blend colour ("blend_color" with "blend_color_alpha") and screen blend
 * ("screen"), added in that order. createFilters reads the view size, the lookup-disabled flag and
 * the target size from FilterParams keys 0, 1, 2, 7 and 8. With none of these extras present it
 * returns an empty list.
 */
package com.bravonex.imagelib.filter.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.filter.base.BaseFilterCreator;
import com.bravonex.imagelib.filter.base.FilterParams;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendColorFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.modify.PgGPUImageToneCurveFilter;

/**
 * Creator representing of {@link CloudFilterInfo} with filters: PgGPUImageToneCurveFilter,
 * GPUImageLookupFilter, GPUImageScreenBlendFilter, GPUImageNormalBlendColorFilter,
 * GPUImageHighPassSkinSmoothingFilter
 *
 */
public class CloudSkinLookupFilterCreator extends BaseFilterCreator {
    private final CloudFilterInfo filterInfo;
    private final Context context;

    public CloudSkinLookupFilterCreator(Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams params) {
        List<GPUImageFilter> filters = new ArrayList<>();
        int viewWidth = (Integer) params.getValue(0);
        int viewHeight = (Integer) params.getValue(1);
        // All five keys must be set even when the stages using them are absent, because each value
        // is unboxed immediately.
        boolean lookupDisabled = (Boolean) params.getValue(2);
        int targetWidth = (Integer) params.getValue(7);
        int targetHeight = (Integer) params.getValue(8);
        Bundle extras = filterInfo.extra;
        String curve = extras.getString("acv");
        if (!TextUtils.isEmpty(curve)) {
            String curveFilePath = filterInfo.resolvePath(curve);
            PgGPUImageToneCurveFilter toneCurveFilter = new PgGPUImageToneCurveFilter();
            FileInputStream curveFileInputStream = null;
            // The curve filter is added even if its file cannot be opened; the stream is closed in
            // finally.
            try {
                curveFileInputStream = new FileInputStream(curveFilePath);
                toneCurveFilter.setFromCurveFileInputStream(curveFileInputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (curveFileInputStream != null) {
                    try {
                        curveFileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            filters.add(toneCurveFilter);
        }
        String skinSmooth = extras.getString("skin_smooth");
        if (!TextUtils.isEmpty(skinSmooth)) {
            // Text that does not parse as a float gives a smoothing strength of 0 through
            // parseFloatOrZero.
            filters.add(new GPUImageHighPassSkinSmoothingFilter(parseFloatOrZero(skinSmooth)));
        }
        if (!lookupDisabled) {
            String lookupPath = extras.getString("lookup");
            if (!TextUtils.isEmpty(lookupPath)) {
                GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
                Bitmap bitmap = BitmapIo.decodeSampledFile(filterInfo.resolvePath(lookupPath), viewWidth, viewHeight);
                // The lookup filter is added only when the table image decodes to a bitmap that is
                // not recycled; when lookup is disabled, the "lookup" extra is ignored.
                if (bitmap != null && !bitmap.isRecycled()) {
                    lookupFilter.setBitmap(bitmap);
                    filters.add(lookupFilter);
                }
            }
        }
        String blendColor = extras.getString("blend_color");
        String blendIntensity = extras.getString("blend_color_alpha");
        // Both the colour and its alpha must be non-empty; the colour string is passed as is, and
        // an unparseable alpha becomes 0.
        if (!TextUtils.isEmpty(blendColor) && !TextUtils.isEmpty(blendIntensity)) {
            GPUImageNormalBlendColorFilter blendColorFilter = new GPUImageNormalBlendColorFilter();
            blendColorFilter.setColor(blendColor, parseFloatOrZero(blendIntensity));
            filters.add(blendColorFilter);
        }
        String screenPath = extras.getString("screen");
        if (!TextUtils.isEmpty(screenPath)) {
            screenPath = filterInfo.resolvePath(screenPath);
            // The resolved path is checked separately from the raw name, and the screen filter is
            // added only when both are non-empty.
            if (!TextUtils.isEmpty(screenPath)) {
                // A missing "screen_no_crop" parses as false, so by default the screen image is
                // center-cropped to the target aspect ratio; "true" keeps the whole image decoded
                // at view size.
                boolean noCrop = Boolean.parseBoolean(extras.getString("screen_no_crop"));
                Bitmap screenBitmap;
                if (noCrop) {
                    screenBitmap = BitmapIo.decodeSampledFile(screenPath, viewWidth, viewHeight);
                } else {
                    //crop thumbnail
                    screenBitmap = loadThumbnail(screenPath, viewWidth, viewHeight, targetWidth, targetHeight);
                }
                GPUImageScreenBlendFilter screenBlendFilter = new GPUImageScreenBlendFilter();
                screenBlendFilter.setBitmap(screenBitmap);
                filters.add(screenBlendFilter);
            }
        }

        return filters;
    }

}
