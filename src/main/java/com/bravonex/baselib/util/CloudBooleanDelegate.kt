/*
 * Property delegate that turns an integer cloud config entry into a Boolean, always reading with a
 * null configId.
 */
package com.bravonex.baselib.util

import kotlin.reflect.KProperty

class CloudBooleanDelegate<T>(
    private val section: String,
    private val key: String,
    private val defaultValue: Int
) {
    operator fun getValue(thisRef: T, property: KProperty<*>): Boolean {
        // Only an exact 1 gives true, so a cloud value of 2 or 0 both read as false.
        return CloudConfigReader.read(null, section, key, defaultValue) == 1
    }
}
