/*
 * Shared watermark settings and lookups. The margin ratio can be changed at run time, and the
 * lookups read the repository on every call.
 */
package com.bravonex.baselib.watermark

import com.bravonex.app.watermark.repo.WatermarkRepository

object WatermarkConstants {
    @JvmField
    var marginRatio = 0.02f
    const val BORDER_WIDTH_RATIO = 0.01f
    const val MAX_TEXT_LENGTH = 30

    @JvmStatic
    fun getWatermarkInfo(): WatermarkInfo? = WatermarkRepository.currentWatermarkInfo()

    @JvmStatic
    fun getWatermarkText(): String =
        WatermarkRepository.loadNameItems().firstOrNull { it.isLegacyDefault() }?.getName() ?: ""

    /**
     * Valid text is non-blank, at most 30 characters long and on a single line; null fails.
     */
    @JvmStatic
    fun isValidText(text: String?): Boolean =
        !text.isNullOrBlank() && text.length <= MAX_TEXT_LENGTH && text.none { it == '\n' || it == '\r' }
}
