package com.bravonex.app.watermark.config

/**
 * A ShapeItem whose `ItemBase#getType()` reports `ItemType.Unknown`.
 */
class CustomItem (
        id: Int = 0,
        name: String = "",
        thumbImagePath: String = "",
        scale: Float = 0f,
        isFree: Boolean = false
) : ShapeItem(id, name, thumbImagePath, scale, isFree) {}
