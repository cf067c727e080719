/*
 * Sends layout events to observers through two LiveData streams, one for loads and one for
 * cancels. postValue can be called from any thread and delivers on the main thread; if several
 * values are posted before delivery, only the last one reaches observers. The ViewModel is also a
 * coroutine scope that runs on the immediate main dispatcher under its own job.
 */
package com.bravonex.app.release.layoutstate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.bravonex.app.release.layoutstate.event.LayoutEvent

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class LayoutEventViewModel : ViewModel(), CoroutineScope {
    override val coroutineContext: CoroutineContext

    private val job: CompletableJob
    private val events: Channel<LayoutEvent>
    val loadEvents = MutableLiveData<LayoutEvent>()
    val cancelEvents = MutableLiveData<LayoutEvent>()

    init {
        this.job = Job()
        this.coroutineContext = Dispatchers.Main.immediate.plus(job)
        this.events = Channel(Channel.UNLIMITED)
    }

    fun postLoad(event: LayoutEvent) {
        loadEvents.postValue(event)
    }

    fun postCancel(event: LayoutEvent) {
        cancelEvents.postValue(event)
    }

    override fun onCleared() {
        super.onCleared()
    }
}
