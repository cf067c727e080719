/*
 * Creates one sky-blend filter. Its texture, color temperature and gamma come from the cloud
 * filter info's extras, and its opacity comes from the constructor. The texture is decoded at the
 * size given by the first two values in params.
 */
package com.bravonex.imagelib.filter.builders

import android.graphics.Bitmap
import android.text.TextUtils
import com.bravonex.imagelib.bitmap.BitmapIo
import com.bravonex.imagelib.filter.base.BaseFilterCreator
import com.bravonex.imagelib.filter.base.FilterParams
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSkyBlendFilter

internal class SkyBlendFilterFactory(private val mCfi: CloudFilterInfo,
                                     private var opacity: Float
) : BaseFilterCreator() {

    public override fun createFilters(params: FilterParams): List<GPUImageFilter> {
        val filters = mutableListOf<GPUImageFilter>()

        // Index 0 holds the width and index 1 the height. Either cast throws if the stored value
        // is not an Int.
        val width = params.getValue(0) as Int
        val height = params.getValue(1) as Int

        val extra = mCfi.extra

        var bitmap: Bitmap? = null
        val texturePath = extra.getString("texture")
        // With an empty or missing texture path, no bitmap is loaded, and setBitmap below receives
        // null.
        if (!TextUtils.isEmpty(texturePath)) {
            val cloudPath = mCfi.resolvePath(texturePath)
            bitmap = BitmapIo.loadBitmap(cloudPath, width, height)
        }

        var temperature = extra.getString("temperature")
        var gamma = extra.getString("gamma")
        // A missing temperature gives 5000 and a missing gamma gives 1.0. A value that is present
        // is passed through parseFloatOrZero instead.
        val temperatureFloat: Float = if (temperature != null) parseFloatOrZero(temperature) else 5000F
        val gammaFloat: Float = if (gamma != null) parseFloatOrZero(gamma) else 1.0F

        filters.add(GPUImageSkyBlendFilter(1.0f, temperatureFloat, gammaFloat, opacity).also {
            it.setBitmap(bitmap)
        })

        return filters
    }
}
