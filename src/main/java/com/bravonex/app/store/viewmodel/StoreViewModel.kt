/*
 * Holds two LiveData event streams for the store screen. postReset emits a new HideLoadingEvent,
 * and postTitle wraps the title in a TitleTextEvent; postValue may be called from any thread.
 */
package com.bravonex.app.store.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.store.ui.StoreActivity

class StoreViewModel : ViewModel() {
    val resetEvent = MutableLiveData<StoreActivity.StoreEvents.HideLoadingEvent>()
    val titleEvent = MutableLiveData<StoreActivity.StoreEvents.TitleTextEvent>()

    fun postReset() {
        resetEvent.postValue(StoreActivity.StoreEvents.HideLoadingEvent())
    }

    fun postTitle(title:String) {
        titleEvent.postValue(StoreActivity.StoreEvents.TitleTextEvent(title))
    }
}
