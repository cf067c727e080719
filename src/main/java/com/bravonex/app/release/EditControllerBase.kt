/*
 * Declares the abstract contract for an edit controller that reports progress and messages and
 * signals readiness through an optional callback.
 */
package com.bravonex.app.release

abstract class EditControllerBase {

    interface EditCallback {
        fun onReady()
    }

    abstract fun prepare()
    abstract fun setActive(active: kotlin.Boolean)
    abstract fun setListener(listener: EditCallback?)
    abstract fun setProgress(progress: Int)
    abstract fun release()
    abstract fun setMessage(messageId: Int)

}
