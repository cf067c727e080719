/*
 * Maps template names to RenderSettings anchor codes, reads a template's JSON layout file, and
 * turns its text layers into canvas items. buildPositions scales each layer's centre from the
 * template size to the canvas size, and buildItems then makes one TextItem per layer at that
 * point.
 */
package com.bravonex.app.release.gridtemplate.config

import android.content.Context
import com.bravonex.app.release.TextItem
import com.google.gson.Gson
import java.io.File

/** The anchor layout of each built-in icon-plus-text template (text01..text07). */
class AnchorType {
    object TextDefaults {
        /**
         * Each function returns a RenderSettings code; text05Anchor, for example, gives 2.
         */
        @JvmStatic fun text01Anchor() = RenderSettings.TextDefaults.columnImage()
        @JvmStatic fun text02Anchor() = RenderSettings.TextDefaults.columnCenter()
        @JvmStatic fun text04Anchor() = RenderSettings.TextDefaults.stackCenter()
        @JvmStatic fun text05Anchor() = RenderSettings.TextDefaults.rowRight()
        @JvmStatic fun text06Anchor() = RenderSettings.TextDefaults.rowLeft()
        @JvmStatic fun text07Anchor() = RenderSettings.TextDefaults.rowPlain()
    }

    /** A downloaded text template package's layout file (JSON) at path. */
    fun loadTemplate(context: Context, path: String): TextTemplate =
        Gson().fromJson(File(path).readText(), TextTemplate::class.java)

    /** Each text layer with its centre mapped from the template's size onto the canvas's. */
    fun buildPositions(items: List<TextItem2>?, size: Pair<Float, Float>, canvas: Pair<Float, Float>): List<Pair<TextItem2, Pair<Float, Float>>> {
        // Scales each axis separately. A 1000 by 500 template on a 2000 by 1000 canvas scales both
        // axes by 2, so a centre at 250, 100 maps to 500, 200, and a template size of 0 or less
        // uses a scale of 1.
        val sx = if (size.first > 0f) canvas.first / size.first else 1f
        val sy = if (size.second > 0f) canvas.second / size.second else 1f
        // A null list gives an empty result, and a layer with no centre is placed at the middle of
        // the template before scaling.
        return items.orEmpty().map { item ->
            val c = item.center ?: Pair(size.first / 2, size.second / 2)
            Pair(item, Pair(c.first * sx, c.second * sy))
        }
    }

    /** A text item per layer, with the layer's text, colour, size and angle, centred at its position. */
    fun buildItems(positions: List<Pair<TextItem2, Pair<Float, Float>>>, context: Context, width: Int, height: Int): List<TextItem> =
        positions.map { (layer, pos) ->
            TextItem(context, layer.contentString.orEmpty()).apply {
                itemWidth = width
                itemHeight = height
                layer.color?.let { setTextColor(it) }
                setFontSize(layer.fontSize)
                // The layout is rebuilt after the colour and font size are set and before the
                // scale, rotation and position are applied.
                refreshLayout()
                setScale(layer.scale)
                setRotation(layer.angle)
                moveTo(pos.first, pos.second)
            }
        }
}
