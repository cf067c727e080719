/*
 * Callback for a resource request: success with data, error with a code and an optional exception,
 * then finish.
 */
package com.bravonex.baselib.resources

interface ResourceCallback2<T>{
    fun onSuccess(data: T)

    fun onError(code: Int, e: Exception?)

    fun onFinish()
}
