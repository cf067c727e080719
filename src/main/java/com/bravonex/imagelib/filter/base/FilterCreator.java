package com.bravonex.imagelib.filter.base;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Factory class to create filter instance from {@link FilterParams}
 *
 */
public interface FilterCreator {
    /**
     * Builds the ordered filter chain for the given params; the order of the list is the order of
     * application.
     */
    List<GPUImageFilter> createFilters(FilterParams params);
}
