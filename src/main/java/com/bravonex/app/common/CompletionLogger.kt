/*
 * Completion callback for the layout-loading job; logs one fixed warning whether the job ended
 * normally or threw.
 */
package com.bravonex.app.common

import com.bravonex.baselib.util.AppLog

object CompletionLogger : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        logCompletion(e)
    }

    private fun logCompletion(e: Throwable?) {
        AppLog.warn("LayoutResourcesViewModel kt-co invokeOnCompletion")
    }
}
