/*
 * Stores numbers per key and converts each one on write to the type registered for that key, or to
 * float when none is registered.
 */
package com.bravonex.imagelib.filter

import java.util.concurrent.ConcurrentHashMap

/**
 * 用来根据不同的值类型保存
 */
class TypedValueMap<R> {

    private val values = ConcurrentHashMap<R,Number>()
    private val typeMap = ConcurrentHashMap<R,ValueType>()


    fun registerType(type:R, clz: ValueType){
        typeMap[type] = clz
    }

    fun putValue(type:R,value: Number){
        // Example: after registerType(k, IntType), putValue(k, 3.7) stores 3, while an
        // unregistered key stores 3.7f.
        val valueType = typeMap[type]?: ValueType.FLOAT
        val convertValue = when(valueType){
            is ValueType.IntType -> value.toInt()
            is ValueType.LongType -> value.toLong()
            is ValueType.FLOAT -> value.toFloat()
            is ValueType.DoubleType -> value.toDouble()
        }
        values[type] = convertValue
    }

    fun<T> getValue(type:R): T {
        // A missing key yields the Int 50, and the cast to T is unchecked.
        return (values[type]?: 50) as T
    }
}
