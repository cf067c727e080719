/*
 * Holds the placement data for one masked video item. Constructor values give the source video,
 * the mask file, a pixel size and the item's float rectangle. Mutable body fields for scaled size,
 * crop rectangle and overlay offset start at 0 and are set after construction. equals, hashCode
 * and toString cover only the constructor values, so two instances that differ only in crop or
 * overlay compare equal.
 */
package com.bravonex.ffmpeg

import com.google.gson.annotations.SerializedName

class LayoutMaskInfo(
    /** 对应影像位置 */
    @SerializedName("imageIndex") var imageIndex: Int,
    /** 视频路径 */
    @SerializedName("videoPath") var videoPath: String,
    /** 蒙版路径 */
    @SerializedName("maskPath") var maskPath: String,
    /** 宽 */
    @SerializedName("width") var width: Int,
    /** 高 */
    @SerializedName("height") var height: Int,
    /** item X */
    @SerializedName("itemX") var itemX: Float,
    /** item Y */
    @SerializedName("itemY") var itemY: Float,
    /** item 宽度 */
    @SerializedName("itemWidth") var itemWidth: Float,
    /** item 高度 */
    @SerializedName("itemHeight") var itemHeight: Float,
) {

    /** 缩放后宽*/
    @SerializedName("scaledWidth")
    var scaledWidth = 0

    /** 缩放后高*/
    @SerializedName("scaledHeight")
    var scaledHeight = 0

    /** 对应影像位置 */
    @SerializedName("inputIndex")
    var inputIndex = 0

    /** 裁剪的宽 */
    @SerializedName("cropWidth")
    var cropWidth = 0

    /** 裁剪的高 */
    @SerializedName("cropHeight")
    var cropHeight = 0

    /** 裁剪的起始x坐标 */
    @SerializedName("cropX")
    var cropX = 0

    /** 裁剪的起始y坐标 */
    @SerializedName("cropY")
    var cropY = 0

    /** 蒙版叠加的x坐标 */
    @SerializedName("overlayX")
    var overlayX = 0

    /** 蒙版叠加的y坐标 */
    @SerializedName("overlayY")
    var overlayY = 0

    /**
     * Floats are compared with compareTo, so NaN equals NaN and 0.0 differs from -0.0, which
     * matches how Float.hashCode treats them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is LayoutMaskInfo) return false

        return imageIndex == other.imageIndex &&
                videoPath == other.videoPath &&
                maskPath == other.maskPath &&
                width == other.width &&
                height == other.height &&
                itemX.compareTo(other.itemX) == 0 &&
                itemY.compareTo(other.itemY) == 0 &&
                itemWidth.compareTo(other.itemWidth) == 0 &&
                itemHeight.compareTo(other.itemHeight) == 0
    }

    /**
     * Combines exactly the fields checked in equals with multiplier 31; any field added to one
     * must be added to the other to keep equal objects hashing alike.
     */
    override fun hashCode(): Int {
        var result = imageIndex
        result = 31 * result + videoPath.hashCode()
        result = 31 * result + maskPath.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + itemX.hashCode()
        result = 31 * result + itemY.hashCode()
        result = 31 * result + itemWidth.hashCode()
        result = 31 * result + itemHeight.hashCode()
        return result
    }

    /**
     * Leaves out the scaled, crop, input and overlay values, so logs show only the constructor
     * values.
     */
    override fun toString(): String {
        return "LayoutMaskInfo(imageIndex=$imageIndex, videoPath=$videoPath, maskPath=$maskPath, width=$width, height=$height, itemX=$itemX, itemY=$itemY, itemWidth=$itemWidth, itemHeight=$itemHeight)"
    }

}
