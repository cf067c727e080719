/*
 * Five String-valued top-level properties are each delegated to a PreferenceDelegate and are
 * reachable only through public get/set function pairs that read or assign them directly. Each
 * delegate receives one of this package's response classes, String::class.java and an empty
 * string, so every read and write goes through that delegate. These functions hand back the stored
 * string as is and do no parsing into the response types.
 */
package com.bravonex.app.watermark.repo

import com.bravonex.app.prefs.PreferenceDelegate

/**
 * Kept private so callers must use the function pairs below.
 */
private var logoWaterMarkAttribString: String
    by PreferenceDelegate(LogoWaterMarkAttribResponse::class.java, String::class.java, "")

fun getLogoWaterMarkAttrib(): String = logoWaterMarkAttribString

fun setLogoWaterMarkAttrib(value: String) {
    logoWaterMarkAttribString = value
}

private var nameWaterMarkAttribString: String
    by PreferenceDelegate(NameWaterMarkAttribResponse::class.java, String::class.java, "")

fun getNameWaterMarkAttrib(): String = nameWaterMarkAttribString

fun setNameWaterMarkAttrib(value: String) {
    nameWaterMarkAttribString = value
}

private var socialWaterMarkAttribString: String
    by PreferenceDelegate(SocialWaterMarkAttribResponse::class.java, String::class.java, "")

fun getSocialWaterMarkAttrib(): String = socialWaterMarkAttribString

fun setSocialWaterMarkAttrib(value: String) {
    socialWaterMarkAttribString = value
}

private var originalWaterMarkAttribString: String
    by PreferenceDelegate(OriginalWaterMarkAttribResponse::class.java, String::class.java, "")

fun getOriginalWaterMarkAttrib(): String = originalWaterMarkAttribString

fun setOriginalWaterMarkAttrib(value: String) {
    originalWaterMarkAttribString = value
}

private var waterMarkSavedItemsString: String
    by PreferenceDelegate(WaterMarkItemListResponse::class.java, String::class.java, "")

fun getWaterMarkSavedItems(): String = waterMarkSavedItemsString

fun setWaterMarkSavedItems(value: String) {
    waterMarkSavedItemsString = value
}
