package com.bravonex.ad.callback

import com.google.android.gms.ads.AdListener
import com.bravonex.ad.data.AdScopeOwner

/**
 * Holds the handle for the current load; setHandle with null clears it, and a new load overwrites
 * it.
 */
open class AdmobAdListener<T: AdScopeOwner>(private val callback: BaseAdCallback<T>) : AdListener() {

    private var handle: T? = null

    fun getCallback() = callback

    fun getHandle() = handle

    fun setHandle(handle: T?) {
        this.handle = handle
    }
}
