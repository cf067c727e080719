/*
 * Builds a one-item filter list for the third glitch effect. It loads the shader source from
 * assets, decodes it as UTF-8 and passes it to GPUImageGlitch3Filter, then sets the color mode
 * from the cloud filter info's extras. Failures while reading or parsing are printed, and the
 * caller gets an empty list.
 */
package com.bravonex.imagelib.filter.builders

import android.content.Context
import com.bravonex.imagelib.filter.base.BaseFilterCreator
import com.bravonex.imagelib.filter.base.FilterParams
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch3Filter
import java.io.InputStream

class Glitch3FilterFactory(
    private val context: Context,
    private val mCfi: CloudFilterInfo
) : BaseFilterCreator() {

    public override fun createFilters(params: FilterParams): List<GPUImageFilter> {
        val filters = mutableListOf<GPUImageFilter>()

        var inputStream: InputStream? = null
        try {
            inputStream = context.assets.open("glsl/glitch3_fragment_shader.glsl")
            val fShader = inputStream.readBytes()?.let { String(it, Charsets.UTF_8) }

            // Text that is not an integer throws here and goes to the catch, so no filter is
            // added.
            val colorMode = mCfi.extra.getString("color_mode", "1").toInt()

            val filter = GPUImageGlitch3Filter(fShader).also {
                it.setColorMode(colorMode)
            }
            filters.add(filter)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The null check covers the case where open() threw before the assignment.
            inputStream?.close()
        }

        return filters
    }
}
