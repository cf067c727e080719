/*
 * Ties each watermark tab to the ItemType integer that its grid loads; NONE carries the value of
 * ItemType.Unknown.
 */
package com.bravonex.app.watermark.config

/**
 * The watermark panel's tabs. Each value is the list type (ItemType) that the tab's grid loads:
 * original watermarks are resources, logos images, names frames and social ones animations.
 */
enum class WaterMarkItemType(val value: Int) {
    ORIGINAL(ItemType.Resource.value),
    LOGO(ItemType.Image2.value),
    NAME(ItemType.Frame.value),
    SOCIAL(ItemType.Animation2.value),
    NONE(ItemType.Unknown.value)
}
