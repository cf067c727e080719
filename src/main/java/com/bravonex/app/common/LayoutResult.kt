/*
 * Stages of a layout operation: idle, loading, done, or failed with an error code and optional
 * cause.
 */
package com.bravonex.app.common

sealed class LayoutResult {
    object Idle : LayoutResult()
    object Loading : LayoutResult()
    object Done : LayoutResult()
    data class Failure(
        val errorCode: Int,
        val exception: Throwable?) :
        LayoutResult() {
        override fun toString(): String = "FAIL(errorCode=$errorCode, exception=$exception)"
    }
}
