/*
 * Declares the success and failure callbacks that concrete flow handlers must implement.
 */
package com.bravonex.baselib.sns.login

abstract class ShareFlowHandler {
    abstract fun onSuccess()
    abstract fun onFailure()
}
