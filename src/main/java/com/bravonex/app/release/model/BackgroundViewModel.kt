/*
 * Holds background-screen state as a coroutine scope on the main dispatcher. Its job is cancelled
 * in onCleared, so coroutines launched on this scope end with the view model.
 */
package com.bravonex.app.release.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.resources.bg.BackgroundResourcesInfo
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Job

class BackgroundViewModel : ViewModel(), CoroutineScope {
    private val job = Job()
    private val scopeContext = Dispatchers.Main.plus(job)

    override val coroutineContext: CoroutineContext
        get() = scopeContext

    /**
     * Conflated, so a send never suspends and a receiver sees only the most recent index.
     */
    val selectedChannel : Channel<Int> = Channel<Int>(Channel.CONFLATED)
    /**
     * A capacity of Int.MAX_VALUE makes this channel and the three below unbounded: sends never
     * suspend, and every item is kept until it is received.
     */
    val pageChannel : Channel<BgPageItem> = Channel(Int.MAX_VALUE)
    val backgroundChannel : Channel<Pair<BgDataItem,BackgroundResourcesInfo?>> = Channel(Int.MAX_VALUE)
    val infoChannel : Channel<BackgroundResourcesInfo> = Channel(Int.MAX_VALUE)
    val stateChannel : Channel<BgItem> = Channel(Int.MAX_VALUE)

    var paused = false

    val indexLiveData: MutableLiveData<Int> = MutableLiveData()

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

}
