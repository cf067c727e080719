/*
 * Builds a two-filter chain, screen blend then tone curve, from a CloudFilterInfo whose extra
 * bundle names the screen image and the curve file. createFilters reads the view size from
 * FilterParams keys 0 and 1 and the target size from keys 7 and 8; the target size is used only to
 * crop the screen image. Both filters are always returned, each without its input when its file
 * cannot be resolved or opened.
 */
package com.bravonex.imagelib.filter.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.base.BaseFilterCreator;
import com.bravonex.imagelib.filter.base.FilterParams;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Creator representing of {@link CloudFilterInfo} with filters: GPUImageScreenBlendFilter, GPUImageToneCurveFilter.
 *
 */
public class CloudScreenToneFilterCreator extends BaseFilterCreator {
    private final CloudFilterInfo filterInfo;
    private final Context context;
    private FilterManager filterManager;

    public CloudScreenToneFilterCreator(FilterManager filterManager, Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
        this.filterManager = filterManager;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams params) {
        List<GPUImageFilter> filters = new ArrayList<>();
        int viewWidth = (Integer) params.getValue(0);
        int viewHeight = (Integer) params.getValue(1);
        int targetWidth = (Integer) params.getValue(7);
        int targetHeight = (Integer) params.getValue(8);
        Bundle extras = filterInfo.extra;
        GPUImageFilter screenFilter = new GPUImageScreenBlendFilter();
        String screenPath = filterInfo.resolvePath(extras.getString("screen"));
        // The screen image is set only when the resolved path is non-empty.
        if (!TextUtils.isEmpty(screenPath)) {
            // Boolean.parseBoolean accepts only "true", ignoring case, so a missing
            // "screen_no_crop" extra means the image is cropped to the target aspect ratio.
            boolean noCrop = Boolean.parseBoolean(extras.getString("screen_no_crop"));
            Bitmap screenBitmap;
            if (noCrop) {
                //not crop thumbnail bitmap
                screenBitmap = BitmapIo.decodeSampledFile(screenPath, viewWidth, viewHeight);
            } else {
                // Cropping keeps the full width or height; a 1000x1000 decode with a 3:4 target
                // becomes 750x1000.
                screenBitmap = loadThumbnail(screenPath, viewWidth, viewHeight, targetWidth, targetHeight);
            }
            ((GPUImageScreenBlendFilter) screenFilter).setBitmap(screenBitmap);
        }
        GPUImageFilter toneFilter = new GPUImageToneCurveFilter();
        String toneFilePath = filterInfo.resolvePath(extras.getString("acv"));
        FileInputStream in = null;
        // The curve stream is closed in finally; a missing curve file only prints the stack trace
        // and leaves the filter without a curve from the file.
        try {
            in = new FileInputStream(toneFilePath);
            ((GPUImageToneCurveFilter) toneFilter).setFromCurveFileInputStream(in);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }finally {
            if (in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        filters.add(screenFilter);
        filters.add(toneFilter);
        return filters;
    }
}
