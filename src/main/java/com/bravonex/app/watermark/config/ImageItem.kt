/*
 * Holds one image entry with an image path, thumbnail path, scale and local resource id. Its base
 * records the Image2 code, so getType reports Image2. Each field has a SerializedName key, and the
 * paths and resource id can be changed later through setters.
 */
package com.bravonex.app.watermark.config

import com.google.gson.annotations.SerializedName

class ImageItem (
        id: Int = 0,
        imagePath: String = "",
        thumbImagePath: String = "",
        scale: Float = 0f,
        localResId: Int = 0
) : ItemBase(id, ItemType.Image2.value) {
    @SerializedName("imagePath")
    private var imagePath: String = ""

    @SerializedName("thumbImagePath")
    private var thumbImagePath: String = ""

    @SerializedName("scale")
    private var scale: Float = 0f

    @SerializedName("localResId")
    private var localResId: Int = 0

    /**
     * Runs after the field initialisers, so the constructor arguments replace the declared
     * defaults.
     */
    init {
        this.imagePath = imagePath
        this.thumbImagePath = thumbImagePath
        this.scale = scale
        this.localResId = localResId
    }

    fun setImagePath(imagePath: String) {
        this.imagePath = imagePath
    }

    fun getImagePath(): String {
        return imagePath
    }

    fun setThumbImagePath(thumbImagePath: String) {
        this.thumbImagePath = thumbImagePath
    }

    fun setLocalResId(localResId: Int) {
        this.localResId = localResId
    }

    fun getLocalResId(): Int {
        return localResId
    }
}
