/*
 * Adapts a resource-fetch callback to a suspended coroutine: the first callback that fires resumes
 * the given continuation, with the loaded filter group list on success or a Throwable otherwise.
 */
package com.bravonex.imagelib.filter

import com.bravonex.baselib.support.ifNotNull
import com.bravonex.baselib.support.ifNull
import com.bravonex.baselib.resources.ResourceCallback2
import com.bravonex.baselib.util.AppLog
import com.bravonex.imagelib.resources.filter.FilterGroupList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class FilterLoadCallback(private val continuation: Continuation<FilterGroupList>) : ResourceCallback2<FilterGroupList?> {
    /**
     * Set once the continuation has been resumed, so onFinish fails it only if no earlier callback
     * did. A suspendCoroutine continuation may be resumed only once.
     */
    private var resumed = false

    override fun onSuccess(value: FilterGroupList?) {
        AppLog.error("loadFilter 4")
        value.ifNotNull {
            resumed = true
            continuation.resume(value!!)
        }
        ifNull {
            continuation.resumeWithException(Throwable("failed"))
        }
    }

    override fun onError(res: Int, t: Exception?) {
        AppLog.error("loadFilter 5")
        resumed = true
        continuation.resumeWithException(Throwable("failed"))

    }

    override fun onFinish() {
        AppLog.error("loadFilter 6")
        if (!resumed) {
            resumed = true
            continuation.resumeWithException(Throwable("failed"))
        }
    }

}
