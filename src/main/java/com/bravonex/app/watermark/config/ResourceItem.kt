/*
 * Item with the Resource type code. The constructor sets a redId, a thumbnail resource id and a
 * scale once, and afterwards they can only be read.
 */
package com.bravonex.app.watermark.config

import com.google.gson.annotations.SerializedName

class ResourceItem (
        id: Int = 0,
        redId: Int = 0,
        thumbResId: Int = 0,
        scale: Float = 0f
) : ItemBase(id, ItemType.Resource.value) {
    @SerializedName("redId")
    private var redId: Int = 0

    @SerializedName("thumbResId")
    private var thumbResId: Int = 0

    @SerializedName("scale")
    private var scale: Float = 0f

    /**
     * Overwrites the field defaults with the constructor values.
     */
    init {
        this.redId = redId
        this.thumbResId = thumbResId
        this.scale = scale
    }

    fun getRedId(): Int {
        return redId
    }

    fun getThumbResId(): Int {
        return thumbResId
    }

    fun getScale(): Float {
        return scale
    }
}
