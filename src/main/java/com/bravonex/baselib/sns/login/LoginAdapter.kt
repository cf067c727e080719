package com.bravonex.baselib.sns.login

abstract class LoginAdapter : ShareFlowHandler() {
    /**
     * Default does nothing, so subclasses override only when cancellation needs handling.
     */
    open fun onCancel() {

    }
}
