/*
 * Turns a callback-style block into a Deferred started in GlobalScope: the block gets the context
 * and a continuation it must resume once to supply the result.
 */
package com.bravonex.app.utils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine

suspend fun <T> suspendFuncWrap(
    context: CoroutineContext,
    block: (CoroutineContext, Continuation<T>) -> Unit
) = GlobalScope.async(context) {
    suspendCoroutine<T> {
        block(context, it)
    }
}
