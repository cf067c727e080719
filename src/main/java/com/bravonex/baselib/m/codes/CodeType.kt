/*
 * Defines singleton codes that each hold a Byte; Trial and Express share bytes with Basic and
 * Standard, so compare the objects rather than their codes.
 */
package com.bravonex.baselib.m.codes

/**
 * 常用 code 码
 */
sealed class CodeType private constructor(val code: Byte) {

    object Basic : CodeType(0x01)

    object Standard : CodeType(0x02)

    object Premium : CodeType(0x0A)

    object Trial : CodeType(0x01)

    object Express : CodeType(0x02)

    object Plus : CodeType(0x03)

    object Extended : CodeType(0x04)
}
