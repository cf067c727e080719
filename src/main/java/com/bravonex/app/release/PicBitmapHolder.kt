package com.bravonex.app.release

import android.graphics.Bitmap
import com.bravonex.baselib.common.TheApplication

/**
 * One photo of the free collage while it loads: the photo decoded so that its shorter side
 * reaches the holder's bound, the filtered bitmap and the blurred thumbnail drawn behind it.
 */
class PicBitmapHolder(private val width: Int, private val height: Int, val image: EditImage?) {
    var bitmap: Bitmap? = null
    var thumbnail: Bitmap? = null

    /** The unfiltered photo (its best edited path, EXIF-rotated), or null if it cannot be decoded. */
    fun loadBitmap(): Bitmap? {
        val path = image?.getBestPath() ?: return null
        return BitmapLoader.getInstance().loadBitmap(TheApplication.getAppContext(), path, width, height)
    }

    fun recycle() {
        bitmap?.takeIf { !it.isRecycled }?.recycle()
        thumbnail?.takeIf { !it.isRecycled }?.recycle()
        bitmap = null
        thumbnail = null
    }
}
