/*
 * Layout state whose only case is a failure holding an error code and optional cause.
 */
package com.bravonex.app.common

sealed class LayoutState{
    data class Failure(
        val errorCode: Int,
        val exception: Throwable?) :
        LayoutState() {
        override fun toString(): String = "FAIL(errorCode=$errorCode, exception=$exception)"
    }
}
