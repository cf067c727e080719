/*
 * Reads the premium-plan group of the cloud config through CommonLibrary: one integer that
 * defaults to 0, and three image URLs. The three URL getters differ only in their key and all go
 * through imageUrl, whose fallback also turns a null from the library into an empty string, so
 * none of them returns null.
 */
package com.bravonex.baselib.util

import com.bravonex.baselib.proxy.CommonLibrary

/** Cloud-config values of the custom premium dialog. */
object CommonCloudConfigUtils {
    /** 1 starts the yearly purchase as soon as billing is ready, 2 the monthly one, 0 neither. */
    @JvmStatic
    fun deviceLevel(): Int = CommonLibrary.getCloudConfigIntegerValue(null, "premiumplan", "custom_dialog_promo_type", 0)

    @JvmStatic
    fun getDialogTitleImageUrlLayout(): String = imageUrl("custom_dialog_image_layout")

    @JvmStatic
    fun getDialogTitleImageUrlBackground(): String = imageUrl("custom_dialog_image_background")

    @JvmStatic
    fun getDialogTitleImageUrlSticker(): String = imageUrl("custom_dialog_image_sticker")

    private fun imageUrl(key: String): String = CommonLibrary.getCloudConfigStringValue(null, "premiumplan", key, "") ?: ""
}
