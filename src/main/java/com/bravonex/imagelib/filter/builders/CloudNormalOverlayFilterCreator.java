/*
 * Builds a fixed five-filter chain from a CloudFilterInfo whose extra bundle names the images, the
 * curve file, and the hue and saturation values. createFilters reads the view size from
 * FilterParams keys 0 and 1 and the target size from keys 7 and 8. The normal-blend image is
 * cropped to the target aspect ratio, while the overlay image is only decoded at view size. Every
 * filter is added even when its image or curve path does not resolve, leaving that filter without
 * its input.
 */
package com.bravonex.imagelib.filter.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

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
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Creator representing of {@link CloudFilterInfo} with filters: GPUImageNormalBlendFilter, GPUImageOverlayBlendFilter, GPUImageToneCurveFilter,
 * GPUImageHueFilter, GPUImageSaturationFilter
 *
 */
public class CloudNormalOverlayFilterCreator extends BaseFilterCreator {
    private final CloudFilterInfo filterInfo;
    private final Context context;
    private FilterManager filterManager;

    public CloudNormalOverlayFilterCreator(FilterManager filterManager, Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
        this.filterManager = filterManager;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams params) {
        List<GPUImageFilter> filters = new ArrayList<>();
        // Keys 0, 1, 7 and 8 must all be set, since each value is unboxed to int.
        int viewWidth = (Integer) params.getValue(0);
        int viewHeight = (Integer) params.getValue(1);
        int targetWidth = (Integer) params.getValue(7);
        int targetHeight = (Integer) params.getValue(8);
        Bundle extras = filterInfo.extra;
        GPUImageNormalBlendFilter normalFilter = new GPUImageNormalBlendFilter();
        String normalPath = filterInfo.resolvePath(extras.getString("normal"));
        if (normalPath != null) {
            // loadThumbnail center-crops to the targetWidth:targetHeight ratio, so a 4:3 target on
            // a 1200x900 decode keeps the full image, and a square target returns the decode
            // uncropped.
            Bitmap normalBitmap = loadThumbnail(normalPath, viewWidth, viewHeight, targetWidth, targetHeight);
            normalFilter.setBitmap(normalBitmap);
        }
        GPUImageOverlayBlendFilter overlayFilter = new GPUImageOverlayBlendFilter();
        String overlayPath = filterInfo.resolvePath(extras.getString("overlay"));
        if (overlayPath != null) {
            Bitmap overlayBitmap = BitmapIo.decodeSampledFile(overlayPath, viewWidth, viewHeight);
            overlayFilter.setBitmap(overlayBitmap);
        }
        GPUImageFilter toneFilter = new GPUImageToneCurveFilter();
        String toneFilePath = filterInfo.resolvePath(extras.getString("acv"));
        FileInputStream in = null;
        if (toneFilePath != null) {
            // The stream is closed in finally whether or not the curve loads; a missing file only
            // prints the stack trace.
            try {
                in = new FileInputStream(toneFilePath);
                ((GPUImageToneCurveFilter) toneFilter).setFromCurveFileInputStream(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in!=null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        GPUImageHueFilter hueFilter = new GPUImageHueFilter();
        // The "hue" and "saturation" extras are required: a missing or non-numeric value makes
        // parseFloat or parseInt throw.
        hueFilter.setHue(Float.parseFloat(extras.getString("hue")));
        GPUImageFilter saturationFilter = new GPUImageSaturationFilter();
        int progress = Integer.parseInt(extras.getString("saturation"));
        // Saturation arrives as an integer progress value and is converted by
        // FilterManager.saturationFromProgress before being set.
        float saturation = FilterManager.saturationFromProgress(progress);
        ((GPUImageSaturationFilter)saturationFilter).setSaturation(saturation);
        // Final order: saturation, hue, tone, overlay, normal.
        filters.add(saturationFilter);
        filters.add(hueFilter);
        filters.add(toneFilter);
        filters.add(overlayFilter);
        filters.add(normalFilter);
        return filters;
    }
}
