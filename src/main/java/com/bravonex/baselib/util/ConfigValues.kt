package com.bravonex.baselib.util

import com.bravonex.baselib.AppConfig

/**
 * Read-only accessors over the AppConfig URLs, re-read from AppConfig on every access.
 */
class ConfigValues {
    companion object {
        @JvmStatic
        val firstValue: String get() = AppConfig.apiUrl
        @JvmStatic
        val secondValue: String get() = AppConfig.cdnApiUrl
        @JvmStatic
        val thirdValue: String get() = AppConfig.stageApiUrl
    }
}
