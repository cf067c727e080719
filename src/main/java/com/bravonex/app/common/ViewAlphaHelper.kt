/*
 * All the canvas checks come down to whether a canvas draws in software, and applyTo forces a view
 * into such a layer; one lazily built instance is shared.
 */
package com.bravonex.app.common

import android.graphics.Canvas
import android.view.View

/**
 * View alpha and canvas capability checks. Outlines are drawn as lines on software canvases and
 * as a closed path on hardware-accelerated ones.
 */
class ViewAlphaHelper private constructor() {
    fun setAlpha(view: View?, alpha: Float) {
        view?.alpha = alpha
    }

    /**
     * True only on a software canvas; isLineMode and drawLightFrame ask this same question under
     * other names.
     */
    fun canDrawLines(canvas: Canvas): Boolean = !canvas.isHardwareAccelerated

    fun isLineMode(canvas: Canvas): Boolean = canDrawLines(canvas)

    fun drawLightFrame(canvas: Canvas): Boolean = canDrawLines(canvas)

    companion object {
        @JvmStatic
        val instance: ViewAlphaHelper by lazy { ViewAlphaHelper() }

        /** Renders the view in a software layer, so its drawing can use a bitmap alpha mask. */
        @JvmStatic
        fun applyTo(view: View) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }
}
