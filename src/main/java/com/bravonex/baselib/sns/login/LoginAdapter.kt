package com.bravonex.baselib.sns.login

abstract class LoginAdapter : ShareFlowHandler() {
    /**
     * Default does nothing, so subclasses override only when cancellation needs handling.
     */
    open fun onCancel() {

    }

    override fun onSuccess() {
    }

    override fun onFailure() {
    }

    open fun onStart() {
    }

    open fun onFinish() {
    }

    /** Ends the pending sign-in from the caller's side. */
    fun cancel() = onCancel()
}
