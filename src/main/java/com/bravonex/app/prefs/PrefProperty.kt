/*
 * Property delegate that stores a value in GlobalPrefManager under a fixed key. It picks the typed
 * getter and setter by comparing clazzValue with the primitive classes and String.
 */
package com.bravonex.app.prefs

import com.bravonex.baselib.prefs.GlobalPrefManager
import kotlin.reflect.KProperty

/**
 * clazzValue must be the primitive class, for example PrefProperty<Foo, Int>("count",
 * Int::class.javaPrimitiveType!!, 0). The boxed Int::class.java matches no branch, so it falls to
 * the String else branch, where the cast of the default throws ClassCastException.
 */
class PrefProperty<T, R>(
    private val key:String,
    private val clazzValue:Class<R>,
    private val defaultValue:R
) {
    /**
     * thisRef and the property are ignored, so every owner that uses the same key reads the same
     * stored value.
     */
    operator fun getValue(thisRef:T,property:KProperty<*>):R {
        @Suppress("UNCHECKED_CAST")
        return when(clazzValue) {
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
     * Mirrors getValue branch for branch; a type that is not listed is written through putString
     * and must therefore be a String.
     */
    operator fun setValue(thisRef:T, property:KProperty<*>, value:R) {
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
