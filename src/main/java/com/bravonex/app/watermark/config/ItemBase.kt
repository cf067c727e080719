/*
 * Shared base for config items. It holds a mutable id and an integer type code that each subclass
 * constructor fixes, and getType turns that code back into an ItemType.
 */
package com.bravonex.app.watermark.config

import com.google.gson.annotations.SerializedName

open class ItemBase(id: Int, type: Int) {
    @SerializedName("id")
    private var id: Int = 0

    private val type: Int

    init {
        this.id = id
        this.type = type
    }

    fun setId(id: Int) {
        this.id = id
    }

    fun getId(): Int {
        return id
    }

    fun getType(): ItemType {
        // a CustomItem has no type value of its own
        if (this is CustomItem) {
            return ItemType.Unknown
        }

        // unrecognised values fall back to Resource
        return if (type == ItemType.Resource.value) {
            ItemType.Resource
        } else if (type == ItemType.Image2.value) {
            ItemType.Image2
        } else if (type == ItemType.Animation2.value) {
            ItemType.Animation2
        } else if (type == ItemType.Frame.value) {
            ItemType.Frame
        } else if (type == ItemType.Overlay.value) {
            ItemType.Overlay
        } else if (type == ItemType.Text.value) {
            ItemType.Text
        } else {
            // Codes 5 and 7 also reach this branch, so a stored 5 yields Resource.
            ItemType.Resource
        }
    }
}
