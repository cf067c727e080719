/*
 * Turns the callback-based list load in BackgroundResourcesManager into a function that completes
 * a continuation. loadBackgrounds starts the load with a BgListCallback, and that callback resumes
 * the given continuation with the list when onResult arrives. The coroutine context argument is
 * ignored.
 */
package com.bravonex.app.release

import com.bravonex.app.resources.bg.BackgroundResourcesList
import com.bravonex.app.resources.bg.BackgroundResourcesManager
import com.bravonex.baselib.resources.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

object LoadBgListBlock {
    val loadBackgrounds: (CoroutineContext, Continuation<BackgroundResourcesList>) -> Unit = { _, cont ->
        BackgroundResourcesManager.getInstance().loadList(3,
                                                          0,
                                                          20,
                                                          true,
                                                          BgListCallback(cont))
    }

    class BgListCallback(private val cont: Continuation<BackgroundResourcesList>) : ValueCallback<BackgroundResourcesList> {
        override fun onResult(t: BackgroundResourcesList) {
            // A continuation may be resumed only once, so a second onResult call would throw
            // IllegalStateException.
            cont.resume(t)
        }
    }
}
