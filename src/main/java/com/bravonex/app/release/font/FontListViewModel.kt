/*
 * Loads the cloud font list through FontListRepository and turns it into FontResourceInfo entries
 * for display. The view model is its own LifecycleOwner so that it can observe the repository's
 * fontListResult LiveData. Results of queries started by addSession arrive in that observer, which
 * drops the session's job and then maps a success or forwards an error to fontListLiveData.
 * queryFontListCo is a separate suspend path that returns the list directly and fills the name
 * cache read by getFontResourceInfo. onCleared cancels pending session jobs and moves the
 * lifecycle to DESTROYED, which detaches the observer.
 */
package com.bravonex.app.release.font

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.bravonex.app.cloud.fontlist.FontListRepository
import com.bravonex.app.cloud.fontlist.FontListResult
import com.bravonex.app.cloud.fontlist.FontListV3Result
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.util.AppLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FontListViewModel : ViewModel(), LifecycleOwner {


    private var loadJob: Job? = null

    /**
     * LifecycleRegistry owned by this view model; its LifecycleOwner functions are passed to this registry.
     */
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
    /**
     * Font list repository instance to update and pass model for font list to view.
     */
    private val fontRepository = FontListRepository()

    /**
     * Holds the job of each outstanding addSession query, keyed by session id, so that onCleared
     * can cancel queries that have not yet answered.
     */
    private val sessionJobs = ConcurrentHashMap<String, Job>()

    /**
     *  font info cache
     */
    private var fontInfoCache: HashMap<String, FontResourceInfo> = HashMap()

    private val exceptionHandler: CoroutineExceptionHandler = FontListExceptionHandler()

    /**
     * Output for the view, filled with postValue from background threads; each Success or Error
     * carries the session id it belongs to.
     */
    val fontListLiveData: MutableLiveData<FontListV3Result> = MutableLiveData()

    init {
        /**
         * Lifecycle states and the repository observer are set up on the main thread.
         */
        GlobalScope.launch(Dispatchers.Main) {
            // LiveData delivers values only to observers whose owner is at least STARTED, so the
            // registry is advanced before observe() is called.
            lifecycleRegistry.markState(Lifecycle.State.CREATED)

            lifecycleRegistry.markState(Lifecycle.State.STARTED)

            lifecycleRegistry.markState(Lifecycle.State.RESUMED)

            fontRepository.fontListResult.observe(this@FontListViewModel,
                Observer {
                    when (it) {
                        is FontListResult.Success -> {
                            // Dropping the job here means onCleared will not try to cancel a query
                            // that has already produced its result.
                            removeSessionJob(it.sessionId)
                            prepareFontListModelToView(it)
                        }
                        is FontListResult.Error -> {
                            removeSessionJob(it.sessionId)
                            // Errors are passed on unchanged apart from the wrapper type, and keep
                            // the session id.
                            fontListLiveData.postValue(
                                FontListV3Result.Error(
                                    it.errorCode,
                                    it.errorException, it.sessionId
                                )
                            )
                        }
                    }
                })
        }
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry


    /**
     * The result does not come back from this call; it arrives later through the observer set up
     * in init. Reusing a sessionId overwrites the map entry, and the earlier job is then no longer
     * tracked.
     */
    fun addSession(context: Context, sessionId: String) {

        val job = fontRepository.queryFontList(context, sessionId)
        sessionJobs[sessionId] = job
    }

    /**
     * A null id is ignored.
     */
    private fun removeSessionJob(sessionId: String?) {
        sessionId?.let {
            if (sessionJobs.containsKey(it)) {
                sessionJobs.remove(sessionId)
            }

        }

    }

    /**
     * The cache is filled only by queryFontListCo, so before that call, and for an empty or
     * unknown name, this returns null.
     */
    fun getFontResourceInfo(name: String): FontResourceInfo? {
        if (name.isNotEmpty()) {
            if (fontInfoCache.containsKey(name)) {
                return fontInfoCache[name]
            }
        }
        return null
    }

    /**
     * A null context throws at the !!, and a null sessionId becomes an empty string. Each font is
     * cached under both its fontName and its familyName, and a later font with the same key
     * replaces an earlier one.
     */
    suspend fun queryFontListCo(context: Context?, sessionId: String?): List<FontResourceInfo> {
        val list = fontRepository.queryFontListAsync(context!!, sessionId.orEmpty())
        list.forEach {
            val lookupName = it.fontName
            if (!lookupName.isNullOrEmpty()) {
                fontInfoCache[lookupName] = it
            }
            val altLookupName = it.familyName
            if (!altLookupName.isNullOrEmpty()) {
                fontInfoCache[altLookupName] = it
            }
        }
        return list
    }

    /**
     * Logs the job's state and cancels it only while it is neither cancelled nor completed.
     */
    private fun cancelJob(job: Job?) {
        job?.let {
            AppLog.verbose("FontListViewModel cancel job isCancelled ${it.isCancelled}, isCompleted ${it.isCompleted}")
            if (!it.isCancelled && !it.isCompleted) {
                it.cancel()
            }
        }
    }


    /**
     * Mapping runs on Dispatchers.Default inside viewModelScope, hence postValue rather than
     * setValue.
     */
    private fun prepareFontListModelToView(item: FontListResult.Success) {
        viewModelScope.launch(Dispatchers.Default) {

            // Each cloud family yields at most one entry: a group when it has more than one
            // variant, a single entry built from its only variant, or nothing when it has no
            // variants. Missing data gives an empty list.
            val list = item.resultV3?.data?.fontList?.flatMap { fontInfo ->
                val items = mutableListOf<FontResourceInfo>()
                // takeIf yields null for one or zero variants, which sends control to the elvis
                // branch. For a group, let returns the non-null result of items.add, so that
                // branch is skipped.
                fontInfo.variants.takeIf { it.size > 1 }?.let {
                    // several variants: one group entry holding every variant as a child
                    items.add(FontResourceInfo().apply {
                        isCloudFont = true
                        familyName = fontInfo.familyName
                        logoUrl = fontInfo.previewUrl
                        isGroup = true
                        languages = fontInfo.languages.toSet()

                        // The group's tags are the union of all its children's tags.
                        val tags = mutableSetOf<String>()
                        fontInfo.variants.forEach { variant ->
                            FontResourceInfo().apply {
                                isCloudFont = true
                                familyName = fontInfo.familyName
                                // Gson turns the variant's previewUrl into a JSON string, whatever
                                // its type.
                                previewUrl = Gson().toJson(variant.previewUrl)
                                // For a font URL ending in "/a/Foo.ttf" the file name is "Foo.ttf"
                                // and the name field "Foo"; a file name without a dot is used
                                // whole as the name field.
                                fileName =
                                    variant.fontUrl.substring(variant.fontUrl.lastIndexOf("/") + 1)
                                fontName = fileName.substringBefore(".")
                                displayName = fileName
                                logoUrl = fontInfo.previewUrl
                                archivesUrl = variant.fontUrl
                                archivesSize = 0
                                versionCode = 0
                                type = variant.type
                                this.tags = variant.tags.toSet()
                                languages = fontInfo.languages.toSet()
                            }.also { child ->
                                tags.addAll(child.tags)
                                childFonts = childFonts + child
                            }
                        }

                        this.tags = tags
                    })
                } ?: fontInfo.variants.firstOrNull()?.let { variant ->
                    val info = FontResourceInfo()
                    info.isCloudFont = true
                    info.familyName = fontInfo.familyName
                    info.previewUrl = Gson().toJson(variant.previewUrl)
                    info.fileName = variant.fontUrl.substring(variant.fontUrl.lastIndexOf("/") + 1)
                    info.fontName = info.fileName.substringBefore(".")
                    info.displayName = info.fileName
                    info.logoUrl = fontInfo.previewUrl
                    info.archivesUrl = variant.fontUrl
                    info.archivesSize = 0
                    info.versionCode = 0
                    info.type = variant.type
                    info.tags = variant.tags.toSet()
                    info.languages = fontInfo.languages.toSet()
                    items.add(info)
                }
                items
            }?.filterNotNull() ?: listOf()

            // The Success carries both the mapped list and the raw resultV3 it came from.
            fontListLiveData.postValue(
                FontListV3Result.Success(
                    fontList = list
                    , sessionId = item.sessionId,
                    resultV3 = item.resultV3
                )
            )
        }

    }


    override fun onCleared() {
        super.onCleared()
        // Clearing the cache makes getFontResourceInfo return null from now on.
        fontInfoCache.clear()

        loadJob?.cancel()

        // Cancels every tracked query that is still running; cancelJob skips those that are
        // already cancelled or completed.
        sessionJobs.entries.forEach { set ->
            cancelJob(set.value)
        }
        sessionJobs.clear()
        GlobalScope.launch(Dispatchers.Main) {
            // DESTROYED makes LiveData remove the observer registered in init, so late repository
            // results are no longer handled.
            lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
        }
    }

}
