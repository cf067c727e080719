/*
 * Builds a five-stage GPUImage filter chain from a cloud filter description. The screen, normal
 * and overlay blends each get a texture named in the description's extra bundle, followed by a
 * tone curve read from a curve file and a saturation adjustment. createFilters reads the input and
 * output sizes from FilterParams and turns each bundle entry into a file path or stream through
 * CloudFilterInfo. It returns the filters in the order they appear in the list. The saturation
 * value goes through FilterManager.toSaturation.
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class BlendFilterBuilder extends BaseFilterCreator {
    private final Context context;
    private final CloudFilterInfo filterInfo;
    private FilterManager filterManager;

    public BlendFilterBuilder(FilterManager filterManager, Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
        this.filterManager = filterManager;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams param) {

        List<GPUImageFilter> gpuImageFilters = new ArrayList<>();

        // Indices 7 and 8 of FilterParams hold the output size, and 0 and 1 the input size. The
        // screen texture is loaded with both pairs, while the overlay and normal textures use the
        // input size only.
        int outWidth = (int) param.getValue(7);
        int outHeight = (int) param.getValue(8);
        int inWidth = (int) param.getValue(0);
        int inHeight = (int) param.getValue(1);

        //screen
        Bundle bundle = filterInfo.extra;
        GPUImageScreenBlendFilter screenFilter = new GPUImageScreenBlendFilter();

        // The bundle stores entry names, and getFilePath turns them into paths that the bitmap
        // loaders can read.
        String screenPath = filterInfo.getFilePath(bundle.getString("screen"));

        // An absent or empty path leaves the screen filter without a texture, but the filter is
        // still added to the chain below.
        if (!TextUtils.isEmpty(screenPath)) {
            Bitmap bitmap = loadThumbnail(screenPath, inWidth, inHeight, outWidth, outHeight);
            screenFilter.setBitmap(bitmap);
        }

        // acv
        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        InputStream rgbIMage = filterInfo.openStream(context, bundle.getString("acv"));
        // When no stream comes back, the tone curve filter is left as constructed and still joins
        // the chain.
        if (rgbIMage != null) {
            toneCurveFilter.setFromCurveFileInputStream(rgbIMage);
        }

        // saturation
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
        // The saturation entry must be present and hold a decimal integer: a missing key gives
        // null, and parseInt then throws NumberFormatException, which is not caught here.
        // FilterManager.toSaturation maps the integer to the float the filter takes.
        int value = Integer.parseInt(bundle.getString("saturation"));
        float saturation = FilterManager.toSaturation(value);
        saturationFilter.setSaturation(saturation);


        GPUImageOverlayBlendFilter overlayFilter = new GPUImageOverlayBlendFilter();

        String overlay = filterInfo.getFilePath(bundle.getString("overlay"));
        // These paths are only checked for null, not for emptiness. decodeBitmap sizes the texture
        // to the input width and height.
        if (overlay != null) {
            Bitmap blendBitmap = BitmapIo.decodeBitmap(overlay, inWidth, inHeight);
            overlayFilter.setBitmap(blendBitmap);
        }

        GPUImageNormalBlendFilter normalFilter = new GPUImageNormalBlendFilter();
        String normal = filterInfo.getFilePath(bundle.getString("normal"));
        if (normal != null) {
            Bitmap blendBitmap2 = BitmapIo.decodeBitmap(normal, inWidth, inHeight);
            normalFilter.setBitmap(blendBitmap2);
        }

        // The list order differs from the construction order: the three blends come first, then
        // the tone curve and saturation, which work on the blended result.
        gpuImageFilters.add(screenFilter);
        gpuImageFilters.add(normalFilter);
        gpuImageFilters.add(overlayFilter);
        gpuImageFilters.add(toneCurveFilter);
        gpuImageFilters.add(saturationFilter);

        return gpuImageFilters;
    }
}
