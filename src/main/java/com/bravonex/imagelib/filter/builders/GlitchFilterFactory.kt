/*
 * Builds a one-item list holding GPUImageGlitchFilter. The filter's direction and color mode are
 * parsed as integers from the cloud filter info's extras, and no shader asset is involved.
 */
package com.bravonex.imagelib.filter.builders

import android.content.Context
import com.bravonex.imagelib.filter.base.BaseFilterCreator
import com.bravonex.imagelib.filter.base.FilterParams
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter

class GlitchFilterFactory(
    private val mContext: Context,
    private val mCfi: CloudFilterInfo
) : BaseFilterCreator() {

    public override fun createFilters(params: FilterParams): List<GPUImageFilter> {
        val filters = mutableListOf<GPUImageFilter>()

        // No try block surrounds this, so text that is not an integer in direction or color_mode
        // throws to the caller.
        val direction = mCfi.extra.getString("direction", "1").toInt()

        val colorMode = mCfi.extra.getString("color_mode", "1").toInt()

        filters.add(GPUImageGlitchFilter(direction, colorMode))
        return filters
    }
}
