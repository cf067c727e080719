/*
 * Property delegate backed by GlobalPrefManager that builds each key from the owner class name and
 * the property name. Separate classes that use the same property name therefore keep separate
 * values. The typed accessor is chosen by clazzValue in the same way as in PrefProperty, and any
 * type that is not listed is treated as a String.
 */
package com.bravonex.app.prefs

import com.bravonex.baselib.prefs.GlobalPrefManager
import kotlin.reflect.KProperty

class PreferenceDelegate<T, R>(
    private val clazz:Class<T>,
    private val clazzValue:Class<R>,
    private val defaultValue:R
) {
    /**
     * Recomputed by refreshCacheKey at the start of each getValue and setValue, so it is never
     * read before it is set.
     */
    private lateinit var cacheKey:String

    private fun refreshCacheKey() {
        // canonicalName is null for local and anonymous classes; the hash code of the Class object
        // is used for them instead.
        cacheKey = clazz.canonicalName ?: clazz.hashCode().toString()
    }

    operator fun getValue(thisRef:Any?,property:KProperty<*>):R {
        refreshCacheKey()
        // For example, clazz com.x.Settings and the property volume give the key
        // "com.x.Settings_volume".
        val key = "${cacheKey}_${property.name}"
        @Suppress("UNCHECKED_CAST")
        return when(clazzValue) {
            // As in PrefProperty, only primitive class objects match these branches; a boxed Class
            // goes to the String else branch.
            Int::class.javaPrimitiveType -> GlobalPrefManager.getInstance().getInt(
                key,
                defaultValue as Int
            )
            Long::class.javaPrimitiveType -> GlobalPrefManager.getInstance().getLong(
                key,
                defaultValue as Long
            )
            Boolean::class.javaPrimitiveType -> GlobalPrefManager.getInstance().getBoolean(
                key,
                defaultValue as Boolean
            )
            String::class.java -> GlobalPrefManager.getInstance().getString(
                key,
                defaultValue as String
            )
            Double::class.javaPrimitiveType -> GlobalPrefManager.getInstance().getDouble(
                key,
                defaultValue as Double
            )
            else -> GlobalPrefManager.getInstance().getString(
                key,
                defaultValue as String
            )
        } as R
    }

    /**
     * Builds the same key as getValue, so a write followed by a read on the same delegate reaches
     * the same stored entry.
     */
    operator fun setValue(thisRef:Any?, property:KProperty<*>, value:R) {
        refreshCacheKey()
        val key = "${cacheKey}_${property.name}"
        when(clazzValue) {
            Int::class.javaPrimitiveType -> GlobalPrefManager.getInstance().putInt(
                key,
                value as Int
            )
            Long::class.javaPrimitiveType -> GlobalPrefManager.getInstance().putLong(
                key,
                value as Long
            )
            Boolean::class.javaPrimitiveType -> GlobalPrefManager.getInstance().putBoolean(
                key,
                value as Boolean
            )
            String::class.java -> GlobalPrefManager.getInstance().putString(
                key,
                value as String
            )
            Double::class.javaPrimitiveType -> GlobalPrefManager.getInstance().putDouble(
                key,
                value as Double
            )
            else -> GlobalPrefManager.getInstance().putString(
                key,
                value as String
            )
        }
    }
}
