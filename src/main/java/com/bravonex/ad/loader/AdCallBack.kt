/*
 * Declares four ad lifecycle notifications: loaded, closed, clicked and error.
 */
package com.bravonex.ad.loader

interface AdCallBack {

    fun onAdLoaded()
    fun onAdClosed()
    fun onAdClicked()
    fun onError()
}
