/*
 * Implements an image sticker that loads a bitmap from a source chosen by styleType and scales it
 * so its longer side equals a share of the shorter layout side. It then hands the result to the
 * wipeout editor when one exists. Drawing goes through that editor when it is set, and otherwise
 * draws the bitmap directly. toDraftJson and parseFromJson use the same key names, so a saved
 * draft can rebuild the item. copyItem backs both copy entry points.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import com.bravonex.app.resources.sticker.StickerInfo
import com.bravonex.app.release.sticker.wipeout.WipeoutEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlin.coroutines.CoroutineContext
import java.io.IOException

/**
 * Owns a MainScope; nothing in this class launches on it.
 */
open class StickerItem(context: Context) :
    StickerStaticItem(context), CoroutineScope {

    private val coroutineScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * Both copy entry points go through copyItem, so a subclass that overrides only copyItem still
     * gets its own type back from both.
     */
    override fun duplicate(context: Context): BaseItem {
        return copyItem(context)
    }

    override fun createCopy(context: Context): StickerStaticItem {
        return copyItem(context)
    }

    override fun draftFromJson(json: JsonObject) = parseFromJson(json)

    /**
     * Returns a plain StickerItem whose state is copied by StickerStaticItem.copyState.
     */
    open fun copyItem(context: Context): StickerItem {
        val item = StickerItem(context)
        StickerStaticItem.copyState(this, item)
        return item
    }

    /**
     * When wipeout is set, the passed bitmap, matrix and paint are ignored; the editor draws with
     * the item's own matrix and alphaPaint.
     */
    override fun drawWithAlphaMask(canvas: Canvas, bitmap: Bitmap, matrix: Matrix, paint: Paint) {
        if (wipeout != null) {
            val matrix = getItemMatrix()
            wipeout!!.draw(canvas, matrix, alphaPaint)
        } else canvas.drawBitmap(bitmap, matrix, paint)
    }

    /**
     * Adds a transparent border of strokeWidth on every side. For example, a 300x200 bitmap with
     * strokeWidth 8 becomes 316x216, with the original drawn at (8, 8). If createBitmap gives
     * null, the old bitmap is kept.
     */
    override fun padBitmap() {
        val bitmap2: Bitmap?
        bitmap2 = bitmap ?: return

        if (bitmap2 != null && !bitmap2.isRecycled) {
            val b = BitmapPool.getInstance().createBitmap(
                (bitmap2.width + strokeWidth * 2).toInt(),
                (bitmap2.height + strokeWidth * 2).toInt(), Bitmap.Config.ARGB_8888
            )
            if (b != null) {

                val c = Canvas(b)
                c.drawFilter = PaintFlagsDrawFilter(
                    0,
                    Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
                )
                val paint = Paint()
                paint.isAntiAlias = true; //抗锯齿
                paint.color = Color.TRANSPARENT
                c.drawBitmap(
                    bitmap2, strokeWidth.toFloat(),
                    strokeWidth.toFloat(), null
                )
                // Recycled only after it has been copied into the padded bitmap.
                bitmap2.recycle()
                bitmap = b
            }
        }
    }

    /**
     * Passing null makes replaceBitmap load from the styleType source.
     */
    open fun loadFromSource(): Boolean {
        return replaceBitmap(null)
    }

    /**
     * When upscaled is true, anchorRatio is set to 0.7 and stays at that value, and the value is
     * saved in drafts as initScale.
     */
    override fun replaceBitmap(bitmap2: Bitmap?): Boolean {
        prepareForLoad()
        if (upscaled) {
            anchorRatio = 0.7f
        }
        // The target edge uses the shorter layout side. For example, both 1080x1920 and 1920x1080
        // at 0.7 give 756.
        var upscaleTargetEdge = getLayoutWidth() * anchorRatio
        if (getLayoutWidth() > getLayoutHeight()) {
            upscaleTargetEdge = getLayoutHeight() * anchorRatio
        }
        // A caller's bitmap is copied so the caller keeps ownership of it; a recycled one is
        // treated like null.
        val rawBitmap: Bitmap = if (bitmap2 != null && !bitmap2.isRecycled) {
            bitmap2.copy(bitmap2.config, false)
        } else {
            // Type 0 loads an asset by imgId, type 2 loads filePath, and types 3 and 5 load tag,
            // with type 5 decoded within a square bound. Any other type, such as 1 or 4, returns
            // false.
            when (styleType) {
                0 -> BitmapPool.getInstance().loadAssetBitmap(
                    getContext(),
                    imgId,
                    upscaleTargetEdge
                )
                2 -> BitmapPool.getInstance().loadFileBitmap(
                    filePath,
                    upscaleTargetEdge
                )
                3 -> BitmapPool.getInstance()
                    .loadFileBitmap(tag, upscaleTargetEdge)
                5 -> decodeSampled(
                    tag,
                    upscaleTargetEdge.toInt(),
                    upscaleTargetEdge.toInt()
                )
                else -> return false
            }
        } ?: return false
        // Divides the target edge by the longer source side, so small images are enlarged as well.
        // For example, 756 / 500 for a 500x400 image gives 1.512, about 756x605.
        val scaleRatio = run {
            var sourceEdge = rawBitmap.width.toFloat()
            if (sourceEdge < rawBitmap.height) sourceEdge = rawBitmap.height.toFloat()
            upscaleTargetEdge / sourceEdge
        }
        bitmap = BitmapPool.getInstance().scaleBitmap(
            rawBitmap,
            scaleRatio
        )

        bitmap = bitmap ?: return false
        // The padded size and mesh are rebuilt from the new bitmap's size before wipeout receives
        // it.
        setPaddedSize(bitmap!!.width, bitmap!!.height)
        initMeshPoints()
        val wipeoutEditor = wipeout
        if (wipeoutEditor != null) {
            wipeoutEditor.setBitmap(bitmap!!)
            wipeoutEditor.refresh()
        }
        return true
    }

    /**
     * If an IOException occurs, it is dropped and the writer may be left partway through the
     * object.
     */
    override fun toDraftJson(out: JsonWriter) {
        try {
            out.beginObject()
            out.name("class").value("StickerItem")
            out.name("setLayoutWidth").value(getLayoutWidth())
            out.name("setLayoutHeight").value(getLayoutHeight())
            // The place: the anchor (the centre, as a part of the canvas) moved by the drag, which the item keeps in its translation.
            out.name("x").value(anchorX + getTranslateX() / getCanvasWidth())
            // Works like x but uses the height. For example, anchorY 0.5, a translation of 96 and
            // a canvas height of 1920 give 0.55.
            out.name("y").value(anchorY + getTranslateY() / getCanvasHeight())
            out.name("mirrorH").value(flipScale)
            out.name("setImgPath").value(getImgPath())
            out.name("setOffsetX").value(getOffsetX())
            out.name("setOffsetY").value(getOffsetY())
            out.name("setOffsetDegree").value(getOffsetDegree())
            out.name("setCurHeight").value(getCurHeight())
            out.name("setCurWidth").value(getCurWidth())
            out.name("setScale").value(getScale())
            out.name("setInitWidth").value(getInitWidth())
            out.name("setInitHeight").value(getInitHeight())
            out.name("imgId").value(imgId)
            out.name("path").value(filePath)
            out.name("bFreeCrop").value(isPathBased)
            out.name("isWaterMark").value(pinned)
            out.name("isGridWaterMark").value(hidden)
            out.name("lineWidth").value(strokeWidth)
            out.name("setBaseScale").value(getBaseScale())
            out.name("initScale").value(anchorRatio)
            out.name("fileName").value(tag)
            out.name("packageName").value(label)
            // Stored as a JSON string nested inside the object and read back with
            // StickerInfo.fromJson.
            if (stickerInfo != null) {
                out.name("stickerInfo").value(stickerInfo!!.toJson())
            }
            out.name("type").value(styleType)
            out.name("stickerInfoID").value(groupId)
            out.name("position").value(groupIndex)
            if (wipeout != null) {
                // Gson turns the editor into a string; parseFromJson reverses this and then calls
                // restoreState.
                out.name("mMaskHelper").value(Gson().toJson(wipeout))
            }
            out.name("createImageStickerWithRawResolution").value(upscaled)
            out.name("setAlpha").value(alpha)
            out.endObject()
        } catch (e: IOException) {
        }
    }

    /**
     * Marks the item as restored from a draft, then applies every known key in the order the
     * object holds them. Unknown keys are ignored, and missing keys leave the current values in
     * place. setCurHeight is read as an Int, so a stored 120.6 comes back as 120.
     */
    open fun parseFromJson(obj: JsonObject): StickerItem {
        setFromDraft(true)
        val keyIterator: Iterator<*> = obj.keySet().iterator()
        while (keyIterator.hasNext()) {
            val key = keyIterator.next() as String
            val value: JsonElement = obj.get(key)
            if (key == null) {
                continue
            }
            when (key) {
                "isWaterMark" -> pinned = value.asBoolean
                "isGridWaterMark" -> hidden = value.asBoolean
                "setOffsetX" -> setOffsetX(value.asFloat)
                "setOffsetY" -> setOffsetY(value.asFloat)
                "setOffsetDegree" -> setOffsetDegree(value.asFloat)
                "setCurWidth" -> setCurWidth(value.asFloat)
                "setCurHeight" -> setCurHeight(value.asInt.toFloat())
                "setScale" -> setScale(value.asFloat)
                "lineWidth" -> strokeWidth = value.asFloat
                "setBaseScale" -> setBaseScale(value.asFloat)
                "bFreeCrop" -> isPathBased = value.asBoolean
                "mirrorH" -> flipScale = value.asInt
                "x" -> anchorX = value.asFloat
                "y" -> anchorY = value.asFloat
                "setInitWidth" -> setInitWidth(value.asInt)
                "setInitHeight" -> setInitHeight(value.asInt)
                "initScale" -> anchorRatio = value.asFloat
                "path" -> filePath = value.asString
                "setImgPath" -> setImgPath(value.asString)
                "stickerInfo" -> stickerInfo = StickerInfo.fromJson(value.asString)
                "fileName" -> tag = value.asString
                "setLayoutWidth" -> setLayoutWidth(value.asInt)
                "setLayoutHeight" -> setLayoutHeight(value.asInt)
                "packageName" -> label = value.asString
                "type" -> styleType = value.asInt
                "stickerInfoID" -> groupId = value.asString
                "imgId" -> imgId = value.asInt
                "position" -> groupIndex = value.asInt
                "mMaskHelper" -> {
                    // restoreState runs right after Gson builds the editor, before anything else
                    // uses it.
                    wipeout =
                        Gson().fromJson(value.asString, WipeoutEditor::class.java)
                    wipeout!!.restoreState()
                }
                "createImageStickerWithRawResolution" -> upscaled = value.asBoolean
                "setAlpha" -> setAlpha(value.asInt)

            }
        }
        // Returns the same instance, so draftFromJson hands back the item it was called on.
        return this
    }

    /**
     * Does nothing here; StickerGifItem overrides it to stop its animation.
     */
    override fun release() {}
}
