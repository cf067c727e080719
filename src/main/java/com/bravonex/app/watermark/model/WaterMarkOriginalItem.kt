/*
 * Implements a watermark item with no image or text of its own: createWatermark runs the base step
 * and returns an empty WatermarkBitmap. Like the logo item, it keeps an AlphaItemAttrib listener
 * whose relative position is synced on reset. copy duplicates that listener through a Gson round
 * trip and then carries the change callback over explicitly. Draft loading returns the item as it
 * is, and saving writes nothing.
 */
package com.bravonex.app.watermark.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.attrib.AlphaItemAttrib
import com.bravonex.app.watermark.WatermarkBitmap

class WaterMarkOriginalItem(context: Context) : WatermarkItem(context) {

    init {
        listener = AlphaItemAttrib()
    }

    override fun copy(context: Context): WatermarkItem {
        val copiedItem = WaterMarkOriginalItem(context)
        copyTo(context, copiedItem)

        // A null listener leaves the copy's listener null, and the callback step below is then
        // skipped.
        var gsonCopy: AlphaItemAttrib? = null
        val currentListener = listener
        if (currentListener != null) {
            val gson = Gson()
            val json = gson.toJson(currentListener)
            gsonCopy = gson.fromJson(json, AlphaItemAttrib::class.java)
        }

        copiedItem.listener = gsonCopy

        if (listener != null) {
            val changed = listener!!.getOnChanged()
            if (changed != null) {
                copiedItem.listener?.setOnChanged(changed)
            }
        }

        return copiedItem
    }

    override fun reset() {
        // The base reset runs first so the attrib receives the recomputed relative position.
        super.reset()
        listener?.setRelativeX(getRelativeX())
        listener?.setRelativeY(getRelativeY())
        listener?.apply()
    }

    override fun createWatermark(
        maxSize: Float,
        exifWidth: Float,
        oriWidth: Float,
        fullSize: Boolean
    ): WatermarkBitmap {
        super.createWatermark(maxSize, exifWidth, oriWidth, fullSize)
        // Nothing is set on the returned bitmap.
        return WatermarkBitmap()
    }

    override fun draftFromJson(obj: JsonObject): WaterMarkOriginalItem {
        return this
    }

    override fun toDraftJson(out: JsonWriter) {
    }
}
