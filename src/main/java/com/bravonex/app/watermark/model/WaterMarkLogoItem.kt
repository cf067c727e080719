/*
 * Handles an image logo placed as a watermark. setImagePath stores a file path and a full-size
 * flag, and createWatermark later decodes that file into a WatermarkBitmap scaled from oriWidth.
 * An AlphaItemAttrib listener mirrors the item's opacity and relative position, and it is applied
 * each time one of them changes. copy gives the new item its own attrib through a Gson round trip
 * and then carries the change callback over explicitly.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.attrib.AlphaItemAttrib
import com.bravonex.app.watermark.WatermarkBitmap
import com.bravonex.baselib.image.ImageDimensions
import com.bravonex.baselib.common.ExifUtils
import java.io.File

class WaterMarkLogoItem(context: Context) : WatermarkItem(context) {
    /**
     * Empty until setImagePath is called, and createWatermark loads the logo from it.
     */
    private var imagePath: String = ""
    private var fullSize: Boolean = false

    init {
        // Each logo item starts with an alpha attrib, so the listener calls below take effect
        // unless the listener is later replaced with null.
        listener = AlphaItemAttrib()
    }

    fun getImagePath(): String {
        return imagePath
    }

    fun getFullSize(): Boolean {
        return fullSize
    }

    /**
     * The value is stored both on the item and on the attrib, and the attrib is then applied so
     * its observers see the new opacity.
     */
    fun setLogoOpacity(value: Int) {
        alpha = value
        listener?.alphaValue = value
        listener?.apply()
    }

    override fun reset() {
        super.reset()
        // The base reset recomputes the relative position first, and the attrib is then synced to
        // those values before it is applied.
        listener?.setRelativeX(getRelativeX())
        listener?.setRelativeY(getRelativeY())
        listener?.apply()
    }

    override fun copy(context: Context): WatermarkItem {
        val copyItem: WaterMarkLogoItem = WaterMarkLogoItem(context)
        copyTo(context, copyItem)
        copyItem.imagePath = this.imagePath
        copyItem.fullSize = this.fullSize
        // A JSON round trip gives the copy its own AlphaItemAttrib with equal field values, so
        // later edits to one attrib do not touch the other; a null listener leaves the copy's
        // listener null.
        var attrib = listener
        copyItem.listener = when (attrib != null) {
            true -> Gson().let {
                val json = it.toJson(attrib)
                it.fromJson(json, AlphaItemAttrib::class.java)
            }
            else -> null
        }
        attrib = listener
        if (attrib != null) {
            var onChanged = attrib.getOnChanged()
            if (onChanged != null) {
                copyItem.listener?.setOnChanged(onChanged)
            }
        }
        return copyItem
    }

    override fun createWatermark(
        maxSize: Float,
        exifWidth: Float,
        oriWidth: Float,
        isAlbum: Boolean
    ): WatermarkBitmap {
        // The base call runs for its effect on the item; its returned bitmap is not used here.
        super.createWatermark(maxSize, exifWidth, oriWidth, isAlbum)
        val logoBitmap = loadWatermarkBitmap(imagePath)
        return WatermarkBitmap().apply {
            setBitmap(logoBitmap)
            if (logoBitmap != null) {
                // Scale maps the longer side of the decoded logo to oriWidth: a 400x200 logo with
                // oriWidth 100 gets 100/400 = 0.25, and a 200x400 logo also gets 0.25 from its
                // height. A null bitmap gets no scale.
                if (logoBitmap.getWidth() > logoBitmap.getHeight()) {
                    setScale(oriWidth / logoBitmap.getWidth())
                } else {
                    setScale(oriWidth / logoBitmap.getHeight())
                }
            }
        }
    }

    fun setImagePath(imagePath: String, fullSize: Boolean) {
        this.imagePath = imagePath
        this.fullSize = fullSize
    }

    private fun loadWatermarkBitmap(path: String?): Bitmap? {
        val fileFromPath = File(path!!)
        // When the dimensions can't be read, this returns null and leaves the info sizes
        // untouched.
        val dim = ImageDimensions.getDimensions(fileFromPath)
        return if (dim != null) {
            val desiredHeight: Int = 70
            // Integer arithmetic keeps the image's proportion against the reference of 70: with
            // dim (1000, 500), height = 70*500/1000 = 35, and any fraction is truncated.
            val height: Int = (desiredHeight * dim.second) / dim.first
            getInfo()?.oriBitmapWidth = DensityUtils.dpToPx(getContext(), desiredHeight.toFloat())
            getInfo()?.oriBitmapHeight = DensityUtils.dpToPx(getContext(), height.toFloat())
            // The whole file is decoded here, not at the dp sizes set above, and the result goes
            // through ExifUtils.rotateBitmap with the same path.
            ExifUtils.rotateBitmap(BitmapFactory.decodeFile(fileFromPath.absolutePath), fileFromPath.absolutePath)
        } else null
    }
}
