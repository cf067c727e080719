/*
 * Open item class with a name, thumbnail path, scale and free flag, created under the Frame type
 * code, and CustomItem extends it. Its status checks compare the inherited id with the ItemIds
 * constants, so their results change when setId assigns a new id.
 */
package com.bravonex.app.watermark.config

import com.google.gson.annotations.SerializedName

open class ShapeItem (
        id: Int = 0,
        name: String = "",
        thumbImagePath: String = "",
        scale: Float = 0f,
        isFree: Boolean = false
) : ItemBase(id, ItemType.Frame.value) {
    @SerializedName("name")
    private var name: String = ""

    @SerializedName("thumbImagePath")
    private var thumbImagePath: String = ""

    @SerializedName("scale")
    private var scale: Float = 0f

    @SerializedName("isFree")
    private var isFree: Boolean = false

    /**
     * Copies the constructor arguments over the declared defaults.
     */
    init {
        this.name = name
        this.thumbImagePath = thumbImagePath
        this.scale = scale
        this.isFree = isFree
    }
    fun setName(name: String) {
        this.name = name
    }
    fun getName(): String {
        return name
    }

    fun setThumbImagePath(thumbImagePath: String) {
        this.thumbImagePath = thumbImagePath
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    fun getScale(): Float {
        return scale
    }

    fun isFree(): Boolean {
        return isFree
    }

    fun isLegacyDefault(): Boolean {
        return getId() == ItemIds.legacyDefaultId
    }

    fun isSpecial(): Boolean {
        return getId() == ItemIds.specialId
    }

    /**
     * True for id 2000 or 2001, or whenever the free flag is set, whatever the id.
     */
    fun isPremium(): Boolean {
        return isLegacyDefault() || isSpecial() || isFree
    }

    /**
     * True for the premium, new and locked ids.
     */
    fun isLocked(): Boolean {
        // Matches only ids 2100, 2101 and 2102; for example, id 2001 is not locked.
        return getId() == ItemIds.premiumId || getId() ==ItemIds.newId|| getId() == ItemIds.lockedId
    }

    /**
     * The negation of [isLocked].
     */
    fun isUnlocked(): Boolean {
        return getId() != ItemIds.premiumId && getId() != ItemIds.newId && getId() != ItemIds.lockedId
    }
}
