package com.bravonex.app.newhome.model

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.bravonex.baselib.sns.data.response.ResponseWithDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The home feed for the screens: every result that HomeDataRepository sends (cached, remote or
 * empty) is published here on the main thread.
 */
object HomeFeedRepository {
    private val scope = MainScope()
    private var collecting = false

    val indexPageData = IndexPageData()

    class IndexPageData : MutableLiveData<ResponseWithDataSource<HomePageResponse>?>() {
        /** The feed is loaded when the first screen starts watching it. */
        override fun onActive() {
            if (value == null) refresh()
        }

        fun refresh() {
            HomeFeedRepository.refresh()
        }
    }

    fun observe(owner: LifecycleOwner, observer: Observer<ResponseWithDataSource<HomePageResponse>?>) {
        indexPageData.observe(owner, observer)
    }

    /** Loads the feed again off the main thread. */
    fun refresh() {
        if (!collecting) {
            collecting = true
            scope.launch {
                for (result in HomeDataRepository.homePageChannel) indexPageData.value = result
            }
        }
        scope.launch(Dispatchers.IO) { HomeDataRepository.refresh() }
    }

    fun getHomeConfigs(): List<HomeConfig> = indexPageData.value?.value?.data?.configList ?: emptyList()
}
