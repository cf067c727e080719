/*
 * Callback interface through which a splash ad reports its outcome.
 */
package com.bravonex.app.cloud.premium

class SplashAdContracts {
    interface SplashAdListener {
        fun onAdShown()
        fun onAdFailed(errMsg: String? )
        fun onAdClosed()
    }
}
