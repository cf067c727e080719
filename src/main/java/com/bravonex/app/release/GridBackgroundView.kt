/*
 * Describes the background layer of a photo grid. Callers set a background path, type list, shape,
 * colours and patterns, and a blur bitmap, then draw it onto a Canvas. `post` queues work, and
 * `release` and `resetState` clear it.
 */
package com.bravonex.app.release

import android.graphics.Bitmap
import android.graphics.Canvas

interface GridBackgroundView {
    fun applyBackground(path: String, catDefault: Boolean)
    fun draw(canvas: Canvas?)
    fun getLastBackgroundType(): Int
    fun post(runnable: Runnable): kotlin.Boolean
    fun release()
    fun resetState()
    fun setBackgroudTypeList(value: List<Int>)
    fun setBackgroundType(mBackgroundType: Int)
    fun setBlurBitmap(value: Bitmap?)
    fun setIsNotShape(isNotShape: kotlin.Boolean)
    fun setBackgroundStyle(visible: kotlin.Boolean, shape: Int, color: Int, pattern0: Int, pattern1: Int)
    fun setNoBg(noBg: kotlin.Boolean)
    fun setShapeIndex(index: Int)
    fun setVisible(visible: kotlin.Boolean)
}
