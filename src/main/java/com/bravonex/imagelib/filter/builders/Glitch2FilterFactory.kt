/*
 * Builds a one-item filter list for the second glitch effect. It reads the fragment shader from
 * the app's assets as UTF-8 text and passes it to GPUImageGlitch2Filter. The color mode for that
 * filter comes from the cloud filter info's extras. Any exception is printed and swallowed, so the
 * caller gets an empty list instead.
 */
package com.bravonex.imagelib.filter.builders

import android.content.Context
import com.bravonex.imagelib.filter.base.BaseFilterCreator
import com.bravonex.imagelib.filter.base.FilterParams
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch2Filter
import java.io.InputStream

class Glitch2FilterFactory(
    private val context: Context,
    private val mCfi: CloudFilterInfo
) : BaseFilterCreator() {

    public override fun createFilters(params: FilterParams): List<GPUImageFilter> {
        val filters = mutableListOf<GPUImageFilter>()

        var inputStream: InputStream? = null
        try {
            inputStream = context.assets.open("glsl/glitch2_fragment_shader.glsl")
            val fShader = inputStream.readBytes()?.let { String(it, Charsets.UTF_8) }

            // The direction is parsed but not passed to this filter
            val direction = mCfi.extra.getString("direction", "1").toInt()
            // A value that is not an integer throws NumberFormatException here; the catch below
            // takes it, and the returned list stays empty.
            val colorMode = mCfi.extra.getString("color_mode", "1").toInt()

            val filter = GPUImageGlitch2Filter(fShader).also {
                it.setColorMode(colorMode)
            }
            filters.add(filter)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This runs on success and on failure, so the stream is released. The null check
            // covers an open() that threw before the stream was assigned.
            inputStream?.close()
        }

        return filters
    }
}
