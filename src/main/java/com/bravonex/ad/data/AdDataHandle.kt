/*
 * Base for ad handles: each owns a main-thread coroutine scope under a supervisor job, plus the
 * loaded ad object and an optional callback for subclasses to fill in.
 */
package com.bravonex.ad.data

import androidx.annotation.CallSuper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class AdDataHandle<DATA_TYPE, POST_EXEC_CALLBACK_TYPE> : AdScopeOwner {
    override val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var data: DATA_TYPE? = null
    var callback: POST_EXEC_CALLBACK_TYPE? = null

    /**
     * Overrides must call this. Once the scope is cancelled, a later loadAd launch is cancelled
     * before its body runs.
     */
    @CallSuper
    open fun cancel() {
        scope.cancel()
    }
}
