/*
 * Holds one sticker placed on a grid template, read from JSON by Gson, with its transform,
 * position and center kept as unparsed strings. getScaleV2 and getAlpha fill in defaults for
 * missing values, while equals, hashCode and toString work on the raw fields.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

class Sticker {
    @SerializedName("viewIndex")
    val viewIndex: Int = 0

    @SerializedName("stickerType")
    private var stickerType: Int = 0

    @SerializedName("packageId")
    private var packageId: Int = 0

    @SerializedName("itemId")
    private var itemId: Int = 0

    @SerializedName("transformStr")
    private var transformStr: String? = null

    @SerializedName("position")
    private var position: String? = null

    @SerializedName("center")
    val center: String? = null

    @SerializedName("ratio")
    private var ratio: Float = 0f

    @SerializedName("scaleV2")
    private var scaleV2: Float? = null

    @SerializedName("angle")
    val angle: Float = 0f

    @SerializedName("alpha")
    private var alpha: Float? = null

    @SerializedName("stickerPath")
    private var stickerPath: String? = null

    @SerializedName("tintColor")
    private var tintColor: String? = null

    @SerializedName("isFlip")
    val isFlip: Int = 0

    @SerializedName("identifier")
    val identifier: String? = null

    /**
     * A missing scaleV2 reads as 1f and a missing alpha as 255f; the underlying fields stay null.
     */
    fun getScaleV2(): Float = scaleV2 ?: 1f

    fun getAlpha(): Float = alpha ?: 255f


    /**
     * Because the raw nullable fields are compared, a sticker with no alpha and one with alpha
     * 255f are unequal, although getAlpha returns 255f for both. Non-null floats use
     * Float.compare, so NaN equals NaN and 0f differs from -0f.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Sticker) return false
        // Nullable floats are compared boxed, like Float.equals
        return this.viewIndex == other.viewIndex
            && this.stickerType == other.stickerType
            && this.packageId == other.packageId
            && this.itemId == other.itemId
            && this.transformStr == other.transformStr
            && this.position == other.position
            && this.center == other.center
            && java.lang.Float.compare(this.ratio, other.ratio) == 0
            && (this.scaleV2 as Any?) == other.scaleV2
            && java.lang.Float.compare(this.angle, other.angle) == 0
            && (this.alpha as Any?) == other.alpha
            && this.stickerPath == other.stickerPath
            && this.tintColor == other.tintColor
            && this.isFlip == other.isFlip
            && this.identifier == other.identifier
    }

    /**
     * Mirrors equals field for field, starting from viewIndex and adding result * 31 + hash for
     * each field, with null as 0 and Int overflow wrapping.
     */
    override fun hashCode(): Int {
        var result = viewIndex
        result = result * 31 + stickerType
        result = result * 31 + packageId
        result = result * 31 + itemId
        result = result * 31 + (transformStr?.hashCode() ?: 0)
        result = result * 31 + (position?.hashCode() ?: 0)
        result = result * 31 + (center?.hashCode() ?: 0)
        result = result * 31 + ratio.hashCode()
        result = result * 31 + (scaleV2?.hashCode() ?: 0)
        result = result * 31 + angle.hashCode()
        result = result * 31 + (alpha?.hashCode() ?: 0)
        result = result * 31 + (stickerPath?.hashCode() ?: 0)
        result = result * 31 + (tintColor?.hashCode() ?: 0)
        result = result * 31 + isFlip
        result = result * 31 + (identifier?.hashCode() ?: 0)
        return result
    }

    /**
     * Nullable scaleV2 and alpha print raw under an underscore label, so a missing value shows as
     * null rather than as the getter default.
     */
    override fun toString(): String {
        return "Sticker(viewIndex=$viewIndex, stickerType=$stickerType, packageId=$packageId, itemId=$itemId" +
            ", transformStr=$transformStr, position=$position, center=$center, ratio=$ratio, _scaleV2=$scaleV2" +
            ", angle=$angle, _alpha=$alpha, stickerPath=$stickerPath, tintColor=$tintColor, isFlip=$isFlip" +
            ", identifier=$identifier)"
    }
}
