/*
 * Bundles what one thumbnail load needs: the cache key, the filter, an optional processor and the
 * decode options; outside this class, create() is the only way to build one.
 */
package com.bravonex.imagelib.loader;

import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

public class FilterCacheKey {

    public String key;
    public IFilterInfo filterInfo;
    public BitmapCache.BitmapProcessor processor;
    public LoadOptions options;

    private FilterCacheKey() {
    }

    public static FilterCacheKey create(String key, BitmapCache.BitmapProcessor processor,
            IFilterInfo filter, LoadOptions options) {
        FilterCacheKey request = new FilterCacheKey();

        request.key = key;
        request.filterInfo = filter;
        request.processor = processor;
        request.options = options;
        return request;
    }

}
