/*
 * Holds a grid template's page-level settings as read from JSON by Gson, such as ratio, border,
 * gap, corner radius and filter choices. The background history arrives as a nested JSON string
 * and is decoded only when getBackgroundHistory is called. That result, including its fallback, is
 * kept in cachedColorRecord. equals, hashCode and toString cover the serialized fields and
 * fxValueData, but not the cached record.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

class Template {

    @SerializedName("isGridTemplate")
    private var isGridTemplate: Int = 0

    @SerializedName("name")
    val name: String? = null

    @SerializedName("ratio")
    val ratio: Int = 0

    @SerializedName("border")
    private var border: Float = 0f

    @SerializedName("gap")
    private var gap: Float = 0f

    @SerializedName("cornerRadius")
    private var cornerRadius: Float = 0f

    @SerializedName("laceIndex")
    val laceIndex: Int = 0

    @SerializedName("borderColorString")
    private var borderColorString: String? = null

    @SerializedName("shadowRadius")
    private var shadowRadius: Float = 0f

    @SerializedName("backgroundHistoryString")
    private var backgroundHistoryString: String? = null

    @SerializedName("localIdentifier")
    private var localIdentifier: String? = null

    @SerializedName("hasFilterInBlur")
    private var hasFilterInBlur: Int = 0

    @SerializedName("filterCategory")
    private var filterCategory: Int = 0

    @SerializedName("filterName")
    private var filterName: String? = null

    @SerializedName("filterIndex")
    private var filterIndex: Int = 0

    @SerializedName("enhanceValueDic")
    private var enhanceValueDic: String? = null

    @SerializedName("fxValueDic")
    private var fxValueDic: String? = null

    @SerializedName("edgeHistoryString")
    private var edgeHistoryString: String? = null

    /**
     * Unlike enhanceValueDic above, which stays a raw string, this is deserialized into an
     * EnhanceValueDic from the colorProperty key.
     */
    @SerializedName("colorProperty")
    private var colorProperty: EnhanceValueDic? = null

    /**
     * Marked transient, so a default Gson neither reads nor writes it; it still takes part in
     * equals and hashCode.
     */
    @Transient
    private var fxValueData: FxValueDic? = null

    private var cachedColorRecord: BackgroundHistory? = null

    /**
     * Returns the cached record when present; a null backgroundHistoryString returns null without
     * caching, so each call checks it again.
     */
    fun getBackgroundHistory(): BackgroundHistory? {
        cachedColorRecord?.let { return it }
        if (backgroundHistoryString == null) {
            return null
        }

        val colorRecord: BackgroundHistory
        try {
            // Any failure here, including malformed JSON, jumps to the outer catch, and the
            // default template is returned instead.
            colorRecord = Gson().fromJson(backgroundHistoryString, BackgroundHistory::class.java)
            // Errors in the color step are contained, and the record survives with color 0. For
            // example, a colorString of "[]" makes get(0) throw, and one that is not a JSON array
            // makes asJsonArray throw.
            try {
                // The color string is a JSON array whose first entry is the color
                val colorString = JsonParser().parse(colorRecord.colorString).asJsonArray.get(0)?.asString
                colorRecord.color = GridValueParser.parseColor(colorString, 0)
            } catch (e: Exception) {
                colorRecord.color = 0
            }
            // Set only on the path where the stored string decoded into a record.
            colorRecord.validData = true
        } catch (e: Exception) {
            // The fallback is cached, so later calls return the same object without retrying the
            // parse.
            return GridValueParser.getDefaultTemplate().also { cachedColorRecord = it }
        }

        cachedColorRecord = colorRecord
        return colorRecord
    }


    /**
     * Float fields use Float.compare, so NaN matches NaN and 0f differs from -0f, in line with
     * Float.hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Template) return false
        return this.isGridTemplate == other.isGridTemplate
            && this.name == other.name
            && this.ratio == other.ratio
            && java.lang.Float.compare(this.border, other.border) == 0
            && java.lang.Float.compare(this.gap, other.gap) == 0
            && java.lang.Float.compare(this.cornerRadius, other.cornerRadius) == 0
            && this.laceIndex == other.laceIndex
            && this.borderColorString == other.borderColorString
            && java.lang.Float.compare(this.shadowRadius, other.shadowRadius) == 0
            && this.backgroundHistoryString == other.backgroundHistoryString
            && this.localIdentifier == other.localIdentifier
            && this.hasFilterInBlur == other.hasFilterInBlur
            && this.filterCategory == other.filterCategory
            && this.filterName == other.filterName
            && this.filterIndex == other.filterIndex
            && this.enhanceValueDic == other.enhanceValueDic
            && this.fxValueDic == other.fxValueDic
            && this.edgeHistoryString == other.edgeHistoryString
            && this.colorProperty == other.colorProperty
            && this.fxValueData == other.fxValueData
    }

    /**
     * Must stay in step with equals: the same fields, combined as result * 31 + hash, with null as
     * 0 and Int overflow wrapping.
     */
    override fun hashCode(): Int {
        var result = isGridTemplate
        result = result * 31 + (name?.hashCode() ?: 0)
        result = result * 31 + ratio
        result = result * 31 + border.hashCode()
        result = result * 31 + gap.hashCode()
        result = result * 31 + cornerRadius.hashCode()
        result = result * 31 + laceIndex
        result = result * 31 + (borderColorString?.hashCode() ?: 0)
        result = result * 31 + shadowRadius.hashCode()
        result = result * 31 + (backgroundHistoryString?.hashCode() ?: 0)
        result = result * 31 + (localIdentifier?.hashCode() ?: 0)
        result = result * 31 + hasFilterInBlur
        result = result * 31 + filterCategory
        result = result * 31 + (filterName?.hashCode() ?: 0)
        result = result * 31 + filterIndex
        result = result * 31 + (enhanceValueDic?.hashCode() ?: 0)
        result = result * 31 + (fxValueDic?.hashCode() ?: 0)
        result = result * 31 + (edgeHistoryString?.hashCode() ?: 0)
        result = result * 31 + (colorProperty?.hashCode() ?: 0)
        result = result * 31 + (fxValueData?.hashCode() ?: 0)
        return result
    }

    /**
     * Raw string fields print under an underscore label, while the parsed colorProperty prints as
     * enhanceValueDic and fxValueData as fxValueDic.
     */
    override fun toString(): String {
        return "Template(isGridTemplate=$isGridTemplate, name=$name, ratio=$ratio, border=$border, gap=$gap" +
            ", cornerRadius=$cornerRadius, laceIndex=$laceIndex, borderColorString=$borderColorString" +
            ", shadowRadius=$shadowRadius, _backgroundHistoryString=$backgroundHistoryString" +
            ", localIdentifier=$localIdentifier, hasFilterInBlur=$hasFilterInBlur, filterCategory=$filterCategory" +
            ", filterName=$filterName, filterIndex=$filterIndex, _enhanceValueDic=$enhanceValueDic" +
            ", _fxValueDic=$fxValueDic, edgeHistoryString=$edgeHistoryString, enhanceValueDic=$colorProperty" +
            ", fxValueDic=$fxValueData)"
    }
}
