/*
 * Holds one image layer of a grid template as read from JSON by Gson, with most values kept in
 * their stored form. Optional numbers are exposed through scale and angleValue, which fill in
 * defaults. The "{x,y}" center string is parsed on demand by center and remembered in
 * cachedCenter. equals, hashCode and toString cover every serialized field but leave out
 * cachedCenter, so reading center never changes how two layers compare.
 */
package com.bravonex.app.release.gridtemplate.config

import com.google.gson.annotations.SerializedName

class ImageLayer {
    @SerializedName("identifier")
    private var identifier: String? = null

    @SerializedName("width")
    private var width: Float = 0f

    @SerializedName("height")
    private var height: Float = 0f

    @SerializedName("centerV2")
    private var centerV2: String? = null

    @SerializedName("scaleV3")
    private var scaleV3: Float? = null

    @SerializedName("angle")
    private var angle: Float? = null

    @SerializedName("hFlipped")
    val hFlipped: Int = 0

    @SerializedName("vFlipped")
    val vFlipped: Int = 0

    @SerializedName("cropWidth")
    private var cropWidth: Float = 0f

    @SerializedName("cropRect")
    private var cropRect: String? = null

    @SerializedName("cropTrans")
    private var cropTrans: String? = null

    @SerializedName("tileIndex")
    private var tileIndex: Int = 0

    @SerializedName("curlCorner")
    private var curlCorner: Int = 0

    @SerializedName("curlRatio")
    private var curlRatio: Float = 0f

    @SerializedName("hasMosaicMask")
    private var hasMosaicMask: Int = 0

    /**
     * The JSON key is spelled foucsDataDic, so the annotation, not the property name, decides what
     * Gson reads into this field; changing the annotation would stop existing data from mapping
     * here.
     */
    @SerializedName("foucsDataDic")
    private var focusDataDic: String? = null

    @SerializedName("filterName")
    val filterName: String? = null

    @SerializedName("filterMix")
    val filterMix: Float = 0f

    @SerializedName("videoStart")
    private var videoStart: Float = 0f

    @SerializedName("videoDuration")
    private var videoDuration: Float = 0f

    @SerializedName("videoMute")
    private var videoMute: Int = 0

    @SerializedName("circleState")
    private var circleState: Int = 0

    @SerializedName("enhanceValueDic")
    val enhanceValueDic: EnhanceValueDic? = null

    @SerializedName("fxValueDic")
    private var fxValueDic: String? = null

    /**
     * Set by the first read of center, whether the parse succeeds or falls back; a null centerV2
     * leaves it null, so that case is evaluated again on every read.
     */
    private var cachedCenter: Pair<Float, Float>? = null

    /**
     * A missing scaleV3 reads as 1f and a missing angle as 0f; the raw nullable fields stay
     * untouched for equals and hashCode.
     */
    val scale: Float
        get() = scaleV3 ?: 1f

    val angleValue: Float
        get() = angle ?: 0f

    // Parses "{x,y}" into a pair; malformed input falls back to (0, 0).
    val center: Pair<Float, Float>?
        get() = cachedCenter ?: try {
            // Example: "{12.5,40}" is stripped to "12.5,40" and yields (12.5, 40); "{7}" gives
            // only one value, so it[1] throws and the catch stores (0, 0). Values after the second
            // are ignored.
            centerV2?.replace("}", "")?.replace("{", "")
                ?.split(",")
                ?.map { it.toFloat() }
                ?.let { Pair(it[0], it[1]) }
                ?.also { cachedCenter = it }
        } catch (e: Exception) {
            // The fallback is cached too, so a malformed string is parsed only once and later
            // reads return (0, 0) directly.
            cachedCenter = Pair(0f, 0f)
            cachedCenter
        }


    /**
     * Non-null float fields use Float.compare, which treats NaN as equal to NaN and 0f as
     * different from -0f, matching Float.hashCode. A null scaleV3 and an explicit 1f are unequal
     * even though scale returns 1f for both.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageLayer) return false
        // Nullable floats are compared boxed, like Float.equals
        return this.identifier == other.identifier
            && java.lang.Float.compare(this.width, other.width) == 0
            && java.lang.Float.compare(this.height, other.height) == 0
            && this.centerV2 == other.centerV2
            && (this.scaleV3 as Any?) == other.scaleV3
            && (this.angle as Any?) == other.angle
            && this.hFlipped == other.hFlipped
            && this.vFlipped == other.vFlipped
            && java.lang.Float.compare(this.cropWidth, other.cropWidth) == 0
            && this.cropRect == other.cropRect
            && this.cropTrans == other.cropTrans
            && this.tileIndex == other.tileIndex
            && this.curlCorner == other.curlCorner
            && java.lang.Float.compare(this.curlRatio, other.curlRatio) == 0
            && this.hasMosaicMask == other.hasMosaicMask
            && this.focusDataDic == other.focusDataDic
            && this.filterName == other.filterName
            && java.lang.Float.compare(this.filterMix, other.filterMix) == 0
            && java.lang.Float.compare(this.videoStart, other.videoStart) == 0
            && java.lang.Float.compare(this.videoDuration, other.videoDuration) == 0
            && this.videoMute == other.videoMute
            && this.circleState == other.circleState
            && this.enhanceValueDic == other.enhanceValueDic
            && this.fxValueDic == other.fxValueDic
    }

    /**
     * Each field is folded in as result * 31 + hash, with null counting as 0 and Int overflow
     * wrapping; it must hash exactly the fields that equals compares. Example: with every field
     * null or zero the result stays 0, since 0f.hashCode() is 0.
     */
    override fun hashCode(): Int {
        var result = identifier?.hashCode() ?: 0
        result = result * 31 + width.hashCode()
        result = result * 31 + height.hashCode()
        result = result * 31 + (centerV2?.hashCode() ?: 0)
        result = result * 31 + (scaleV3?.hashCode() ?: 0)
        result = result * 31 + (angle?.hashCode() ?: 0)
        result = result * 31 + hFlipped
        result = result * 31 + vFlipped
        result = result * 31 + cropWidth.hashCode()
        result = result * 31 + (cropRect?.hashCode() ?: 0)
        result = result * 31 + (cropTrans?.hashCode() ?: 0)
        result = result * 31 + tileIndex
        result = result * 31 + curlCorner
        result = result * 31 + curlRatio.hashCode()
        result = result * 31 + hasMosaicMask
        result = result * 31 + (focusDataDic?.hashCode() ?: 0)
        result = result * 31 + (filterName?.hashCode() ?: 0)
        result = result * 31 + filterMix.hashCode()
        result = result * 31 + videoStart.hashCode()
        result = result * 31 + videoDuration.hashCode()
        result = result * 31 + videoMute
        result = result * 31 + circleState
        result = result * 31 + (enhanceValueDic?.hashCode() ?: 0)
        result = result * 31 + (fxValueDic?.hashCode() ?: 0)
        return result
    }

    /**
     * Some labels differ from the property names: centerV2, scaleV3 and angle carry an underscore,
     * focusDataDic prints under its JSON key foucsDataDic, and enhanceValueDic prints as
     * imageProperty.
     */
    override fun toString(): String {
        return "ImageLayer(identifier=$identifier, width=$width, height=$height, _centerV2=$centerV2, _scaleV3=" +
            "$scaleV3, _angle=$angle, hFlipped=$hFlipped, vFlipped=$vFlipped, cropWidth=$cropWidth, cropRect=$cropRect" +
            ", cropTrans=$cropTrans, tileIndex=$tileIndex, curlCorner=$curlCorner, curlRatio=$curlRatio" +
            ", hasMosaicMask=$hasMosaicMask, foucsDataDic=$focusDataDic, filterName=$filterName, filterMix=$filterMix" +
            ", videoStart=$videoStart, videoDuration=$videoDuration, videoMute=$videoMute, circleState=$circleState" +
            ", imageProperty=$enhanceValueDic, _fxValueDic=$fxValueDic)"
    }
}
