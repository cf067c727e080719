/*
 * Lifecycle events for one ad handle type. Only a failure is reported without the handle.
 */
package com.bravonex.ad.callback

import com.bravonex.ad.data.AdScopeOwner

interface BaseAdCallback<T: AdScopeOwner> {

    fun onAdLoaded(handle: T)

    fun onAdFailed(errorCode: Int)

    fun onAdShown(handle: T)

    fun onAdClosed(handle: T)
}
