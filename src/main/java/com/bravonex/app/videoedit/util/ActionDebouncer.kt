/*
 * Debounces actions per ActionType on a main-thread scope. A sent block runs in a coroutine that
 * stays active for the type's debounce time after the block ends. While that job is active,
 * further non-forced sends of the same type are dropped.
 */
package com.bravonex.app.videoedit.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 防抖：实现点击动作防抖处理
 */
class ActionDebouncer : CoroutineScope by MainScope() {
    enum class ActionType(val debounceTimeInMillis: Long) {
        VIDEO_EDITOR_ACTION_TYPE_PLAY_PAUSE(400L);
    }

    private val pendingActions: MutableMap<ActionType, Job> = LinkedHashMap<ActionType, Job>()
    private var shutdown = false

    fun sendAction(type: ActionType, functionBlock: () -> Unit): Boolean {
        return sendActionWithForce(type, false, functionBlock)
    }

    /**
     * Returns true only when a job was launched. A forced send skips the active check and replaces
     * the stored job without cancelling it. Example: if the block returns at once, PLAY_PAUSE sent
     * at 0 ms runs, at 300 ms returns false, and at 450 ms runs.
     */
    fun sendActionWithForce(type: ActionType, force: Boolean, functionBlock: () -> Unit): Boolean {
        synchronized(this) {
            if (!shutdown) {
                if (!force) {
                    val existingTask = pendingActions[type]
                    if (existingTask != null && existingTask.isActive) {
                        return false
                    }
                }
                pendingActions[type] = launch {
                    functionBlock()
                    delay(type.debounceTimeInMillis)
                }
                return true
            }
        }
        return false
    }

    /**
     * After shutdown every send returns false, and cancel() ends the scope, which stops any job
     * still active.
     */
    fun shutdownActions() {
        synchronized(this) {
            shutdown = true
            pendingActions.clear()
            cancel()
        }
    }
}
