/*
 * A process-wide object that queues MessageRecord values in a large buffered channel through a
 * non-suspending post, and lends consumers a main-thread coroutine scope.
 */
package com.bravonex.xiaoyunkong

import com.bravonex.data.MessageRecord
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel

object EventBus : CoroutineScope {
    private val scope: CoroutineScope = MainScope()

    val messages = Channel<MessageRecord>(1_000_000)

    fun post(msg: MessageRecord) {
        messages.trySend(msg)
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
