/*
 * Item with the Animation2 type code holding a name, a redId, an image path and a scale. The name
 * and redId can be read and replaced, while the scale can only be read. The image path is kept
 * under its SerializedName key.
 */
package com.bravonex.app.watermark.config

import com.google.gson.annotations.SerializedName

class TemplateItem (
        id: Int = 0,
        name: String = "",
        redId: Int = 0,
        imagePath: String = "",
        scale: Float = 0f
) : ItemBase(id, ItemType.Animation2.value) {
    @SerializedName("name")
    private var name: String = ""

    @SerializedName("redId")
    private var redId: Int = 0

    @SerializedName("imagePath")
    private var imagePath: String = ""

    @SerializedName("scale")
    private var scale: Float = 0f

    /**
     * Fills the fields from the constructor after their defaults have been set.
     */
    init {
        this.name = name
        this.redId = redId
        this.imagePath = imagePath
        this.scale = scale
    }


    fun setName(name: String) {
        this.name = name
    }

    fun getName(): String {
        return name
    }

    fun setRedId(redId: Int) {
        this.redId = redId
    }

    fun getRedId(): Int {
        return redId
    }


    fun getScale(): Float {
        return scale
    }
}
