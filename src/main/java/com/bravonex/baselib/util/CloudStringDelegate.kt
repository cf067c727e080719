package com.bravonex.baselib.util

import kotlin.reflect.KProperty

/**
 * Property delegate that returns the cloud value for section and key, typed like defaultValue.
 */
class CloudStringDelegate<T>(
    private val section: String,
    private val key: String,
    private val defaultValue: T
) {
    operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        // The null first argument is passed through as the reader's configId parameter.
        return CloudConfigReader.read(null, section, key, defaultValue)
    }
}
