package com.bravonex.app.common

import androidx.lifecycle.Observer
import com.bravonex.app.cloud.layouts.CloudLayoutResult

/**
 * Only `Success` results are forwarded. `postValue` lets this run on any thread.
 */
object LayoutEventObserver : Observer<CloudLayoutResult> {
    override fun onChanged(value: CloudLayoutResult) {
        handleEvent(value)
    }

    private fun handleEvent(event: CloudLayoutResult?) {
        if (event is CloudLayoutResult.Success) {
            LayoutResourcesViewModel.cloudLayoutsLiveData.postValue(event.layouts)
        }
    }
}
