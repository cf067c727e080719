/*
 * Coroutine context element acting as a CoroutineExceptionHandler that deals with an uncaught
 * exception only by writing it to the verbose log.
 */
package com.bravonex.app.release.font

import com.bravonex.baselib.util.AppLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class FontListExceptionHandler() : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        AppLog.verbose("NewsFeedViewModel coroutine got ex $exception")
    }
}
