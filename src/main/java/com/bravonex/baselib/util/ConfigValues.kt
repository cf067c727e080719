/*
 * Exposes AppConfig's three API URLs as JVM static getters that read AppConfig again on every
 * access.
 */
package com.bravonex.baselib.util

import com.bravonex.baselib.AppConfig

class ConfigValues {
    companion object {
        @JvmStatic
        val apiUrl: String get() = AppConfig.apiUrl
        @JvmStatic
        val cdnApiUrl: String get() = AppConfig.cdnApiUrl
        @JvmStatic
        val stageApiUrl: String get() = AppConfig.stageApiUrl
    }
}
