/*
 * Builds a GPUImage filter chain from a CloudFilterInfo whose chains list holds one string map per
 * step. createFilters reads the view size and the lookup-disabled flag from FilterParams keys 0, 1
 * and 2. It turns each map into a filter by its "className" value and keeps the results in chain
 * order, dropping maps that yield no filter. File paths in the maps are resolved through the
 * filter info before loading.
 */
package com.bravonex.imagelib.filter.builders;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.base.BaseFilterCreator;
import com.bravonex.imagelib.filter.base.FilterParams;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSkinBilateralBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Creator representing of {@link CloudFilterInfo} with filters list: GPUImageToneCurveFilter, GPUImageHighPassSkinSmoothingFilter, GPUImageLookupFilter
 *
 */
public class CloudCurveListFilterCreator extends BaseFilterCreator {
    private final CloudFilterInfo filterInfo;
    private final Context context;
    private FilterManager filterManager;

    public CloudCurveListFilterCreator(FilterManager filterManager, Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
        this.filterManager = filterManager;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams params) {
        List<GPUImageFilter> filters = new ArrayList<>();
        // Keys 0, 1 and 2 must be set; an absent key unboxes null and throws a
        // NullPointerException.
        int viewWidth = (Integer) params.getValue(0);
        int viewHeight = (Integer) params.getValue(1);
        boolean lookupDisabled = (Boolean) params.getValue(2);
        for (HashMap<String, String> filterMap : filterInfo.chains) {
            GPUImageFilter filter = createFilter(filterMap, viewWidth, viewHeight, lookupDisabled);
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }

    private GPUImageFilter createFilter(HashMap<String, String> filterMap, int viewWidth, int viewHeight, boolean lookupDisabled) {
        GPUImageFilter filter = null;
        String className = filterMap.get("className");
        // Matching is by simple class name, so the stored value is, for example,
        // "GPUImageToneCurveFilter"; an unrecognised name leaves filter null.
        if (GPUImageToneCurveFilter.class.getSimpleName().equals(className)) {
            filter = new GPUImageToneCurveFilter();
            String toneFilePath = filterInfo.resolvePath(filterMap.get("acv"));
            if (toneFilePath != null) {
                try {
                    ((GPUImageToneCurveFilter) filter).setFromCurveFileInputStream(new FileInputStream(toneFilePath));
                } catch (FileNotFoundException e) {
                    // If the curve file is missing, the tone curve filter is still returned
                    // without a curve loaded from the file.
                    e.printStackTrace();
                }
            }
        } else if (GPUImageSkinBilateralBlurFilter.class.getSimpleName().equals(className)) {
            // A map naming GPUImageSkinBilateralBlurFilter produces a
            // GPUImageHighPassSkinSmoothingFilter instead.
            filter = new GPUImageHighPassSkinSmoothingFilter();
        } else if (GPUImageLookupFilter.class.getSimpleName().equals(className) && !lookupDisabled) {
            // With lookup disabled, a lookup map yields null and is skipped; otherwise the table
            // image is decoded at view size and applied at half intensity.
            filter = new GPUImageLookupFilter();
            Bitmap tint = BitmapIo.decodeSampledFile(filterInfo.resolvePath(filterMap.get("filePath")), viewWidth, viewHeight);
            ((GPUImageLookupFilter) filter).setBitmap(tint);
            ((GPUImageLookupFilter) filter).setIntensity(0.5f);
        }
        return filter;
    }
}
