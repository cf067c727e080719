/*
 * A text span that applies a given Typeface for both drawing and measuring, faking bold or italic
 * when the paint's previous style had them but the new face lacks them.
 */
package com.bravonex.app.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(private val type: Typeface) : TypefaceSpan("") {
    override fun updateDrawState(textPaint: TextPaint) = applyTypefaceTo(textPaint, type)
    override fun updateMeasureState(paint: TextPaint) = applyTypefaceTo(paint, type)
    companion object {

        private fun applyTypefaceTo(paint: Paint, typeface: Typeface) {
            val old = paint.typeface
            val oldStyle = old?.style ?: Typeface.DEFAULT.style
            // Style bits the old face had that the new one lacks; an old BOLD_ITALIC paint with a
            // NORMAL face gives both bits.
            val fake = oldStyle and typeface.style.inv()
            if (fake and Typeface.BOLD != 0) {
                paint.isFakeBoldText = true
            }
            if (fake and Typeface.ITALIC != 0) {
                paint.textSkewX = -0.25f
            }
            paint.typeface = typeface
        }
    }
}
