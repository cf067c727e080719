/*
 * Loads filter groups off the main thread and publishes the outcome through filterData. The
 * ViewModel is its own LifecycleOwner: its registry moves to RESUMED after construction and to
 * DESTROYED when cleared, so LiveData observers bound to it stay active for the ViewModel's
 * lifetime. loadFilter launches on Main, switches to IO, and suspends in fetchFilters until
 * FilterLoadCallback resumes it. It then wraps the outcome in a FilterLoadResult and sets it on
 * Main.
 */
package com.bravonex.imagelib.filter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.points.api.ExceptionConverter
import com.bravonex.baselib.util.AppLog
import com.bravonex.imagelib.model.FilterLoadResult
import com.bravonex.imagelib.resources.filter.FilterGroupList
import com.bravonex.imagelib.resources.filter.FilterGroupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

class FilterLoaderViewModel : ViewModel(), LifecycleOwner{
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * State changes are dispatched to the main thread, so they take effect after the constructor
     * returns.
     */
    init {
        GlobalScope.launch(Dispatchers.Main) {
            lifecycleRegistry.markState(Lifecycle.State.CREATED)
            lifecycleRegistry.markState(Lifecycle.State.STARTED)
            lifecycleRegistry.markState(Lifecycle.State.RESUMED)
        }
    }

    override fun onCleared() {
        super.onCleared()
        GlobalScope.launch(Dispatchers.Main) {
            lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
        }
    }


    val filterData = MutableLiveData<FilterLoadResult>()

    fun loadFilter() {
        AppLog.error("loadFilter")


        GlobalScope.launch(Dispatchers.Main) {
            AppLog.error("loadFilter2")
            val result = withContext(Dispatchers.IO) {
                try {
                    val groups = fetchFilters()
                    AppLog.error("loadFilter2 done")

                    return@withContext FilterLoadResult.Success(groups)
                } catch (t: Throwable) {
                    // Any failure, including the Throwable raised by FilterLoadCallback, is
                    // converted and returned as an Error carrying the converted code instead of
                    // being thrown.
                    val exception = ExceptionConverter.toApiException(t)
                    return@withContext FilterLoadResult.Error(exception.code, exception)
                }

            }

            if (result != null) {
                // This runs on Main after withContext returns, because LiveData's value setter
                // requires the main thread.
                filterData.value = result
            }

            AppLog.error("loadFilter after withcontext")
        }
    }

    internal suspend fun fetchFilters(): FilterGroupList = suspendCoroutine { c ->
            AppLog.error("loadFilter 3")
            FilterGroupManager.getInstance().fetchResources(3, 0, 20, true, FilterGroupList::class.java, FilterLoadCallback(c))
    }

}
