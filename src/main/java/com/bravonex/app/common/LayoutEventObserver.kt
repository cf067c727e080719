package com.bravonex.app.common

import androidx.lifecycle.Observer
import com.bravonex.app.cloud.layouts.CloudLayoutEvent

/**
 * Only `Loaded` events are forwarded. `postValue` lets this run on any thread.
 */
object LayoutEventObserver : Observer<CloudLayoutEvent> {
    override fun onChanged(event: CloudLayoutEvent?) {
        handleEvent(event)
    }

    private fun handleEvent(event: CloudLayoutEvent?) {
        if (event is CloudLayoutEvent.Loaded) {
            LayoutResourcesViewModel.cloudLayoutsLiveData.postValue(event.layouts)
        }
    }
}
