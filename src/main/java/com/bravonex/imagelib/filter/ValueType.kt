package com.bravonex.imagelib.filter

/**
 * 值类型
 * 1. int
 * 2. long
 * 3. float
 * 4. double
 */

 sealed class ValueType{


    object IntType:ValueType()
    object LongType:ValueType()
    object FLOAT:ValueType()
    object DoubleType:ValueType()

}
