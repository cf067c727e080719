/*
 * Returns either an empty list or a list with one high-pass skin smoothing filter, depending on
 * the flag given at construction. The FilterParams argument is not read.
 */
package com.bravonex.imagelib.filter.builders;

import com.bravonex.imagelib.filter.base.BaseFilterCreator;
import com.bravonex.imagelib.filter.base.FilterParams;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter;

public class SkinSmoothFilterBuilder extends BaseFilterCreator {
    boolean skinSmoothing;

    public SkinSmoothFilterBuilder(boolean skinSmoothing) {
        this.skinSmoothing = skinSmoothing;
    }

    @Override
    public List<GPUImageFilter> createFilters(FilterParams param) {
        List<GPUImageFilter> gpuImageFilters = new ArrayList<>();

        if (skinSmoothing) {
            // A new filter instance is created on each call, always with the fixed value 0.3.
            GPUImageHighPassSkinSmoothingFilter filter = new GPUImageHighPassSkinSmoothingFilter(0.3f);
            gpuImageFilters.add(filter);
        }
        return gpuImageFilters;
    }
}
