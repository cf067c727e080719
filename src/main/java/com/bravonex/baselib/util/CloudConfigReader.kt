/*
 * Reads one cloud config value through CommonLibrary, choosing the typed getter from the runtime
 * type of defaultValue. Boolean, Int, String and Long defaults each go to their matching getter,
 * and any other type throws RuntimeException. The result is cast back to T unchecked, so T follows
 * the default's type.
 */
package com.bravonex.baselib.util

import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.proxy.CommonLibrary

class CloudConfigReader {
    companion object {
        @JvmStatic
        fun <T> read(configId: Int?, section: String, key: String, defaultValue: T): T {
            // Passes Int.MAX_VALUE as the limit.
            return readWithLimit(configId, section, key, defaultValue, Int.MAX_VALUE)
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> readWithLimit(configId: Int?, section: String, key: String, defaultValue: T, limit: Int): T {
            val versionGroup = DialogUtils.getVersionCode() / 100_000
            // The branch depends on the default's runtime type, so a default of 14 reads an
            // integer entry even when T is inferred as Int.
            return when (defaultValue) {
                is Boolean -> CommonLibrary.getCloudConfigBooleanValue(configId, section, key, defaultValue)
                is Int -> CommonLibrary.getCloudConfigIntegerValue(configId, section, key, defaultValue)
                is String -> CommonLibrary.getCloudConfigStringValue(configId, section, key, defaultValue)
                is Long -> CommonLibrary.getCloudConfigLongValue(configId, section, key, defaultValue)
                else -> throw RuntimeException()
            } as T
        }
    }
}
