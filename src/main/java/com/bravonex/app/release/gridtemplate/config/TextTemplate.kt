/*
 * Root object Gson builds from a text template: a list of TextItem2 layers plus the template size
 * as a "{w,h}" string, which size turns into numbers.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

class TextTemplate{
    @SerializedName("textItemList")
    var textItems: ArrayList<TextItem2>? = null
        private set

    /**
     * Parsed once and cached: "{1080,1920}" gives (1080f, 1920f). A null string fails the !! check
     * and, like malformed text, caches (0f, 0f).
     */
    val size: Pair<Float, Float>
        get() = cachedSize ?: try {
            templateSize!!
                .replace("}", "")
                .replace("{", "")
                .split(",")
                .map { it.toFloat() }
                .let {
                    Pair(it[0], it[1])
                }.also { cachedSize = it }
        } catch (e: Exception) {
            Pair(0f, 0f).also { cachedSize = it }
        }

    private var cachedSize: Pair<Float, Float>? = null

    @SerializedName("templateSize")
    private var templateSize: String? = null

    /**
     * Compares the item lists element by element through TextItem2.equals, then the raw size
     * string; the cached size is ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TextTemplate) return false

        if (textItems != other.textItems) return false
        if (templateSize != other.templateSize) return false

        return true
    }

    override fun hashCode(): Int {
        // A null list or null size string hashes to 0 through Kotlin's nullable hashCode.
        var result = textItems.hashCode()
        result = 31 * result + templateSize.hashCode()
        return result
    }

    override fun toString(): String {
        return "TextTemplate(textItemList=$textItems, templateSize=$templateSize)"
    }


}
