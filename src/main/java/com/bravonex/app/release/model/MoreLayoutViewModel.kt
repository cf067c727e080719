/*
 * Loads lists of layout packages and downloads layout archives, reporting results to the UI
 * through two LiveData streams. loadLayoutList runs loadLayoutItems, which requests the remote
 * package list through ResourceLoader, merges it with local grid items and posts either
 * LayoutListLoaded or LayoutListError. startDownloadMaterialPackage first gets an archive URL,
 * either already stored on the info or from validateProduct. It then runs downloadArchive, posting
 * progress while the download runs, and registers the layout with LayoutResourceManager once it
 * completes. All launched work is tied to job, which onCleared cancels, and downloadingMap blocks
 * a second concurrent download of the same product.
 */
package com.bravonex.app.release.model

import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.app.common.GridItemRepository
import com.bravonex.app.grids.GridType
import com.bravonex.app.iab.billing.Purchase
import com.bravonex.app.iab.client.BillingClientFactory
import com.bravonex.app.iab.api.ApiService
import com.bravonex.app.points.api.ApiException
import com.bravonex.app.release.model.LayoutItem.ImageItem
import com.bravonex.app.release.model.MoreLayoutViewModel.DownloadState.DownloadCompleted
import com.bravonex.app.release.model.MoreLayoutViewModel.DownloadState.DownloadFailed
import com.bravonex.app.release.model.MoreLayoutViewModel.DownloadState.DownloadProgress
import com.bravonex.app.release.model.MoreLayoutViewModel.DownloadState.DownloadStarted
import com.bravonex.app.release.model.MoreLayoutViewModel.LayoutListState.LayoutListError
import com.bravonex.app.release.model.MoreLayoutViewModel.LayoutListState.LayoutListLoaded
import com.bravonex.app.release.repo.RepoLayoutParser
import com.bravonex.app.resources.layout.LayoutResourceManager
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.network.DownloadCallbacks
import com.bravonex.baselib.resources.ResourceCallback2
import com.bravonex.baselib.resources.ResourceFileUtils
import com.bravonex.baselib.resources.ResourceLoader
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse
import com.bravonex.baselib.support.apiBaseUrl
import com.bravonex.baselib.support.testSuffix
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.util.MD5Util
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * The ViewModel is its own CoroutineScope, so every launch inside it becomes a child of job.
 */
class MoreLayoutViewModel : ViewModel(), CoroutineScope {
    private val job = Job()

    /**
     * Launch bodies start on the main dispatcher, so the downloadingMap checks in
     * startDownloadMaterialPackage run on the main thread. Blocking work is moved to IO by
     * suspendFuncWrap.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Receives one LayoutListState per loadLayoutList call.
     */
    private val layoutListLiveData = MutableLiveData<LayoutListState>()

    fun getLayoutListLiveData() = layoutListLiveData

    /**
     * Each DownloadState carries the caller's session string, so observers can tell which request
     * a state belongs to.
     */
    private val downloadStateLiveData = MutableLiveData<DownloadState>()
    fun getDownloadStateLiveData() = downloadStateLiveData


    sealed class LayoutListState {
        /**
         * Codes produced in this class are 1 (null parser result), 2 (onFinish, or a null result
         * in loadLayoutList) and 134 (exception while building the lists).
         */
        class LayoutListError(private val code: Int, private var exception: Exception?) : LayoutListState()
        /**
         * The first list in result holds up to four banner items and the second holds the
         * recommend list. In loadLayoutItems, customLayouts receives the favorite list rather than
         * the local grid items.
         */
        class LayoutListLoaded(
            val result: Pair<ArrayList<ImageItem>, ArrayList<ImageItem>>,
            val customLayouts: ArrayList<ImageItem>
        ) : LayoutListState()
    }

    sealed class DownloadState(val session: String) {
        class DownloadStarted(session: String) : DownloadState(session)
        /**
         * Built from the download listener's completion result, with null turned into an empty
         * string. startDownloadMaterialPackage treats an empty result as nothing to register.
         */
        class DownloadCompleted(
            val result: String,
            session: String,
            private val archivesUrl: String,
            private val decompressPath: String,
            private val save: String
        )
            : DownloadState(session)

        /**
         * Posted straight to LiveData from the download listener, once for each progress callback,
         * and never passed through the continuation.
         */
        class DownloadProgress(session: String, val progress: Int)
            : DownloadState(session)

        /**
         * Also used with code 136 when no archive URL could be obtained, together with an
         * ApiException carrying the same code.
         */
        class DownloadFailed(session: String, val errorCode: Int, val exception: Throwable) : DownloadState(session)
    }

    /**
     * Keyed by the MD5 of product_id. An entry exists from the start of a download until it fails
     * or finishes, whatever the outcome.
     */
    private val downloadingMap = HashMap<String, MaterialLayoutInfo>()
    private val downloaders = HashMap<String, DownloadCallbacks>()

    private lateinit var iabPgService: ApiService

    init {
        // Created once per ViewModel with the application context. validateProduct is the only
        // shown caller.
        iabPgService = BillingClientFactory().create(TheApplication.getAppContext())
    }

    /**
     * The placeholders are the new flag, country, locale, app version name and OS release, in that
     * order. testSuffix is appended to the template before formatting.
     */
    private val layoutUrlFormat = "$apiBaseUrl/v1/layout?ml=1&new=%d&country=%s&locale=%s&version=%s&platform=android&platform_version=%s" + testSuffix

    private val unlockFileName = "layout_unlock_file"
    private val checkCycleKey = "layout_check_cycle"
    private val layoutDirName = "layout"
    /**
     * Serves both as the cache file name prefix in getLayoutInfoFile and as the asset path passed
     * to ResourceLoader.
     */
    private val layoutInfoKey = "layout_info"
    private val layoutPath = ResourceFileUtils.defaultDirectory + "/.layout/"


    override fun onCleared() {
        super.onCleared()
        // Cancelling job stops pending launches, including the two-second delay in
        // startDownloadMaterialPackage.
        job.cancel()
    }

    //layout info cache path
    private fun getLayoutInfoFile(sortType: Int): File {
        // For example, getLayoutInfoFile(1) resolves to "layout_info1" in the app's private files
        // directory.
        val name = "$layoutInfoKey$sortType"
        return TheApplication.getApplication().getFileStreamPath(name)
    }

    //layout check cycle key
    private fun getCheckCycleKey(): String {
        return checkCycleKey
    }

    private fun getLayoutInfoKey(): String {
        return layoutInfoKey
    }

    private fun requestLayoutList(
        page: Int,
        isLocal: Boolean,
        clazz: Class<RepoLayoutParser>,
        callback: ResourceCallback2<RepoLayoutParser>
    ) {
        // isLocal picks both the cache file suffix and the kind, using 2 when local and 1 when
        // remote. The URL always sends new=0, and page goes to loadResource with it.
        ResourceLoader(clazz)
            .setListener(callback)
            .setCacheFile(getLayoutInfoFile(if (isLocal) 2 else 1))
            .setAssetPath(getLayoutInfoKey())
            .setCacheKey(getCheckCycleKey())
            .setKind(if (isLocal) 2 else 1)
            .loadResource(
                String.format(
                    layoutUrlFormat,
                    0,
                    DialogUtils.getCountry(),
                    DialogUtils.getLocaleString(),
                    DialogUtils.getVersionName(TheApplication.getAppContext()),
                    Build.VERSION.RELEASE
                ),
                page
            )
    }

    fun startDownloadMaterialPackage(
        type: Int,
        purchase: Purchase?,
        info: MaterialLayoutInfo,
        url: String,
        session: String
    ) {
        // saveDir is a sibling of the layout directory, built from the parent of path plus the
        // directory name from StoragePaths.
        val path = LayoutResourceManager.getSharedInstance().getLayoutDirectoryFor(info)
        val saveDir = File(path).parent + File.separator + StoragePaths.getDirName(path)
        val downloadId = MD5Util.getMd5ByString(info.product_id)
        launch {
            // A repeat request while one is running posts DownloadStarted for the new session but
            // starts no second download. Later states for that product carry the first session.
            if (downloadingMap.containsKey(downloadId)) {
                downloadStateLiveData.postValue(DownloadStarted(session))
                return@launch
            }
            downloadingMap[downloadId] = info
            downloadStateLiveData.postValue(DownloadStarted(session))

            var response = Pair("", "")
            // An archivesUrl already stored on the info skips the server validation step.
            response = if (!info.archivesUrl.isNullOrEmpty()) {
                Pair("", info.archivesUrl)
            } else {
                validateProduct(type, purchase, info.product_id).await()
            }

            // An empty URL ends the attempt with code 136. It also clears the map entry so a later
            // call can retry.
            if (response.second.isNullOrEmpty()) {
                downloadStateLiveData.postValue(DownloadFailed(session, 136, ApiException(136)))
                downloadingMap.remove(downloadId)
                return@launch
            }
            // The validated URL is stored on info, so the next attempt for the same object takes
            // the shortcut above.
            info.archivesUrl = response.second
            val result = downloadArchive(session, info.archivesUrl, path, saveDir).await()
            // The final state is posted two seconds after the download returns, whether it
            // succeeded or failed.
            delay(2000)
            downloadStateLiveData.postValue(result)
            // The layout is registered only when the download completed with a non-empty result
            // string.
            if (result is DownloadCompleted && !result.result.isNullOrEmpty()) {
                LayoutResourceManager.getSharedInstance().addLayoutResource(info)
            }
            downloadingMap.remove(downloadId)
        }
    }

    /**
     * The download runs on Dispatchers.IO through DownloadCallbacks with 20-second connect and
     * read timeouts. The listener resumes the continuation with Completed or Failed, and that
     * state becomes the value of the returned Deferred.
     */
    suspend fun downloadArchive(session: String, archivesUrl: String, decompressPath: String, save: String)
            : Deferred<DownloadState>
    {
        return suspendFuncWrap<DownloadState>(Dispatchers.IO) { context, cont ->
            val listener = object : DownloadCallbackAdapter(cont, session) {
                override fun onComplete(result: String?) {
                    cont.resume(DownloadCompleted(result ?: "", session, archivesUrl, decompressPath, save))
                }

                override fun onFailed(errorCode: Int, exception: Exception) {
                    cont.resume(DownloadFailed(session, errorCode, exception))
                }

                override fun onProgress(progress: Int) {
                    downloadStateLiveData.postValue(DownloadProgress(session, progress))
                }
            }
            DownloadCallbacks(archivesUrl, save, decompressPath, listener).apply{
                setConnectTimeout(20_000)
                setReadTimeout(20_000)
            }.run()
        }
    }

    /**
     * Sends the purchase's order id and token, or nulls when purchase is null, together with the
     * layout id. The pair's first element is always layoutId and the second is the archive URL or
     * an empty string.
     */
    suspend fun validateProduct(type: Int, purchase: Purchase?, layoutId: String): Deferred<Pair<String, String>> {
        return suspendFuncWrap<Pair<String, String>>(Dispatchers.IO) { context, cont ->
            iabPgService.validateProduct(type, purchase?.getOrderId(), purchase?.getPurchaseToken(), layoutId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ baseResponse: IabValidateProductResponse ->
                    var archiveUrl = if (baseResponse.code != null &&
                        baseResponse.code == 0
                    ) {
                        baseResponse.data.url ?: ""
                    } else {
                        ""
                    }
                    cont.resume(Pair(layoutId, archiveUrl))
                }, { error: Throwable ->
                    CrashlyticsUtils.logException(error)
                    cont.resume(Pair(layoutId, ""))
                })
        }
    }

    fun loadLayoutList(session: String, sortType: Int) {
        launch {
            val result = loadLayoutItems(sortType).await()
            // If the awaited state is null, code 2 is posted instead.
            if (result != null) {
                layoutListLiveData.postValue(result)
            } else {
                layoutListLiveData.postValue(LayoutListError(2, null))
            }
        }
    }

    /**
     * With isNetworkConnected false, no request is made and the result is built from local grid
     * items alone.
     */
    suspend fun loadLayoutItems(sortType: Int, isNetworkConnected : Boolean = true)
            : Deferred<LayoutListState> {
        return suspendFuncWrap<LayoutListState>(Dispatchers.IO) { context, cont ->
            if (isNetworkConnected) {

                // Requests page 1 as non-local, so the cache file is layout_info1 and the kind is
                // 1.
                requestLayoutList(
                    1,
                    false,
                    RepoLayoutParser::class.java,
                    object : ResourceCallback2<RepoLayoutParser> {
                        override fun onFinish() {
                            cont.resume(LayoutListError(2, null))
                        }

                        override fun onSuccess(result: RepoLayoutParser) {

                            if (result == null) {
                                cont.resume(LayoutListError(1, null))
                                return
                            }

                            try {

                                // Local grid items for sortType, which are placed at the front of
                                // the recommend list.
                                val customLayouts = GridItemRepository.getGridItems(
                                    0,
                                    sortType
                                )

                                val trending = ArrayList<ImageItem>()
                                val recommend = ArrayList<ImageItem>()
                                val favorite = ArrayList<ImageItem>()

                                customLayouts.forEach {
                                    ImageItem(it, null).gridItemInfo
                                    GridType.PACK_SHAPE.value
                                    recommend.add(ImageItem(it, null))
                                }
                                if (result.packages != null) {
                                    for ((index, item) in result.packages!!.withIndex()) {
                                        // Only packages whose layoutCount equals sortType are
                                        // kept. For example, sortType 3 drops every package with a
                                        // layoutCount other than 3.
                                        if (item.layoutCount == sortType) {
                                            val imageItem = ImageItem(
                                                null, MaterialLayoutInfo(item)
                                            )
                                            // Trending takes banner items in list order until it
                                            // holds four. With six matching banner packages, the
                                            // first four go to trending, while all six go to
                                            // recommend and favorite.
                                            if (imageItem.materialInfo?.bannerUrl != null && trending.size < 4) {
                                                trending.add(imageItem)
                                            }
                                            // Each list gets its own ImageItem and
                                            // MaterialLayoutInfo instances, built from the same
                                            // package.
                                            recommend.add(
                                                ImageItem(
                                                    null, MaterialLayoutInfo(item)
                                                )
                                            )
                                            favorite.add(ImageItem(null, MaterialLayoutInfo(item)))
                                        }
                                    }
                                }
                                var tabLayoutPackMap = HashMap<Int, ArrayList<Int>>()

                                // Maps each tab's layout count to its package ids, skipping tabs
                                // with a missing count or no packages.
                                result.tabs?.forEach {
                                    val count = it.layout_count?.toInt()
                                    val packages = it.packages
                                    if (count != null && packages != null && packages.size > 0) {
                                        tabLayoutPackMap.put(count, packages)
                                    }

                                }

                                cont.resume(
                                    LayoutListLoaded(
                                        Pair(trending, recommend),
                                        favorite
                                    )
                                )
                            } catch (e: Exception) {
                                cont.resume(
                                    LayoutListError(
                                        134,
                                        null
                                    )
                                )
                            }
                        }

                        // On a request error, the result is still LayoutListLoaded, holding only
                        // local grid items with empty trending and favorite lists.
                        override fun onError(page: Int, exception: Exception?) {
                            //展示本地推荐
                            val customLayouts = GridItemRepository.getGridItems(
                                0,
                                sortType
                            )
                            val trending = ArrayList<ImageItem>()
                            val recommend = ArrayList<ImageItem>()
                            val favorite = ArrayList<ImageItem>()
                            customLayouts.forEach {
                                recommend.add(ImageItem(it, null))
                            }
                            cont.resume(
                                LayoutListLoaded(
                                    Pair(trending, recommend),
                                    favorite
                                )
                            )
                        }
                    })
            } else {
                // The offline path builds the same local-only result as onError.
                val customLayouts = GridItemRepository.getGridItems(
                    0,
                    sortType
                )
                val trending = ArrayList<ImageItem>()
                val recommend = ArrayList<ImageItem>()
                val favorite = ArrayList<ImageItem>()
                customLayouts.forEach {
                    ImageItem(it, null).gridItemInfo
                    GridType.PACK_SHAPE.value
                    recommend.add(ImageItem(it, null))
                }
                cont.resume(
                    LayoutListLoaded(
                        Pair(trending, recommend),
                        favorite
                    )
                )
            }
        }
    }

    /**
     * A listener whose callbacks do nothing. The continuation and session arguments are accepted
     * but not stored, so subclasses must capture their own references, as downloadArchive does.
     */
    open class DownloadCallbackAdapter(
        cont: Continuation<DownloadState>,
        session: String
    ) : DownloadCallbacks.DownloadListener {
        override fun onComplete(result: String?) {

        }

        override fun onFailed(errorCode: Int, exception: Exception) {
        }

        override fun onProgress(progress: Int) {
        }

    }
}
