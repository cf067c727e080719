/*
 * Holds the shared state of an ad wrapper. Subclasses run load in the scope, set isLoading, and
 * report through adLoadListener; outside code only reads the loading state through isAdLoading.
 */
package com.bravonex.ad.loader

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class BaseAd {

    interface IBaseAdLoadListener {
        fun onAdLoaded()
        fun onError()
        fun onAdClicked()
    }

    var adLoadListener: IBaseAdLoadListener? = null

    /**
     * Written only by subclasses; outside code reads it through isAdLoading.
     */
    protected var isLoading = false

    val isAdLoading: Boolean
        get() = isLoading

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope. Work runs
     * on the main thread unless told otherwise.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Load ad
     */
    abstract fun load(activity: Activity)

    /**
     * Get wrapped ad instance
     */
    abstract fun getSourceAd(): Any?

    abstract fun isAdValid(): Boolean

    open fun destroy() {}

}
