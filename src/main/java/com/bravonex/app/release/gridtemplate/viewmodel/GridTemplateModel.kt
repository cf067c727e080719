/*
 * Loads a grid template from a pack path, attaches background resources, filter groups and a
 * label, gives each border a typeface, and reports progress as GridTemplateResult events. Events
 * go to the supplied SendChannel, or to the uiState LiveData on the main thread when no channel is
 * given. Cloud fonts are registered in FontRegistry once per process, guarded by the companion
 * flag, before the borders look up their fonts. Font files not yet on disk are downloaded with
 * Fuel, and the download is reported back as 0 or 1. Any exception in the loading coroutine is
 * logged, converted to an ApiException and sent as a Failure.
 */
package com.bravonex.app.release.gridtemplate.viewmodel

import android.content.Context
import android.graphics.Typeface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.bravonex.app.cloud.FontListManager
import com.bravonex.app.points.api.ApiException
import com.bravonex.app.points.api.ExceptionConverter
import com.bravonex.app.release.FontItem
import com.bravonex.app.release.FontManager
import com.bravonex.app.release.FontRegistry
import com.bravonex.app.release.PageState
import com.bravonex.app.release.gridtemplate.GridTemplateResult
import com.bravonex.app.release.gridtemplate.config.GridTemplateRepository
import com.bravonex.app.release.gridtemplate.model.GridTemplate
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.imagelib.resources.filter.FilterGroupInfo
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import java.io.File
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Acts as its own LifecycleOwner, so observers of uiState can be tied to this model's lifecycle
 * rather than to a screen.
 */
class GridTemplateModel : LifecycleOwner {

    companion object {
        //是否已经注册过云端字体
        @Volatile
        private var resourcesCopied: Boolean = false

        fun setResourcesCopied(copied: Boolean) {
            resourcesCopied = copied
        }

        fun isResourcesCopied(): Boolean {
            return resourcesCopied
        }
    }

    private val lifecycleRegistry = LifecycleRegistry(this)

    /**
     * Receives events only when sendEvent is called without a channel; it starts as Cancelled.
     */
    private val uiState = MutableLiveData<GridTemplateResult>()

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    init {
        // LifecycleRegistry and LiveData.setValue must run on the main thread, so this is posted
        // to Main; until it runs, the registry stays INITIALIZED.
        GlobalScope.launch(Dispatchers.Main) {
            uiState.value = GridTemplateResult.Cancelled
            // States are marked one step at a time, so observers see CREATED, then STARTED, then
            // RESUMED in order.
            lifecycleRegistry.markState(Lifecycle.State.CREATED)
            lifecycleRegistry.markState(Lifecycle.State.STARTED)
            lifecycleRegistry.markState(Lifecycle.State.RESUMED)
        }
    }

    private fun sendEvent(event: GridTemplateResult, channel: SendChannel<GridTemplateResult>?) {
        if (channel != null) {
            // trySend never suspends; it drops the event if the channel is full, and the closed
            // check skips channels that were already closed.
            if (!channel.isClosedForSend) {
                channel.trySend(event)
            }
        } else {
            // Main.immediate runs the update at once when the caller is already on the main thread
            // and dispatches it otherwise.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                uiState.value = event
            }
        }
    }

    /**
     * 加载GridTemplate
     */
    fun loadGridTemplate(
        context: Context,
        packPath: String,
        channel: SendChannel<GridTemplateResult>?,
        label: String?
    ) {
        // Empty is sent first, so the receiver knows loading has begun before any result arrives.
        sendEvent(GridTemplateResult.Empty, channel)
        /**
         * 设置对allScope生效
         */
        val allErrorHandle : CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
            // Installed on the launched scope, so it catches exceptions thrown anywhere in the
            // loading body, including those rethrown by await.
            override fun handleException(context1: CoroutineContext, exception: Throwable) {
                AppLog.error("GridTemplateModel app scope exception $exception")
                val msg = "GridTemplateModel app scope exception $exception"
                CrashlyticsUtils.logException(Throwable(msg))
                // The converted exception's code becomes the Failure code, keeping channel and
                // LiveData consumers on one error model.
                val apiException = ExceptionConverter
                    .toApiException(exception)
                sendEvent(
                    GridTemplateResult.Failure(apiException.code, apiException),
                    channel
                )
            }
        }
        val allJob = (GlobalScope + allErrorHandle).launch(Dispatchers.Main) {
            val repository = GridTemplateRepository()
            // Suspends the main coroutine without blocking it until the repository's Deferred
            // completes; a failure there goes to allErrorHandle.
            val template =
                repository.loadGridTemplateAsync(context, packPath).await()
            // Resource and filter loading run on Dispatchers.Default, and each result comes back
            // to the main coroutine.
            val resList = withContext(Dispatchers.Default) {
                repository.loadBeiJingResourcesListAsync()
            }
            val filterList = withContext(Dispatchers.Default) {
                repository.loadFilterGroups(context)
            }

            val filterGroupMap = hashMapOf<Int, ArrayList<FilterGroupInfo>>()
            //每个索引各加载一份滤镜分组
            for(i in 0 until 20){
                val asyncFilterLutList = withContext(Dispatchers.Default) {
                    repository.loadFilterGroups(context)
                }

                filterGroupMap[i] = asyncFilterLutList
            }

            // This is an identity check against the repository's shared default instance; a match
            // sends Failure with code 134 and ends the coroutine, so no Success follows.
            if (template === GridTemplateRepository.getDefaultTemplate()) {
                sendEvent(
                    GridTemplateResult.Failure(
                            134, ApiException(134)
                    ),
                    channel
                )
                return@launch
            } else {
                template.bgResource = resList
                template.filterGroups = filterList
                template.filterGroupMap = filterGroupMap
                template.label = label
            }

            val gridTemplate = GridTemplate()
            gridTemplate.templateInfo = template

            // This is the base directory for both the registered font paths and the files
            // downloaded below.
            var fontDownloadDir: String = FontManager.getFontDir()
            if (!Companion.isResourcesCopied()) {
                //把云端字体注册到本地字体表
                val fontList = FontListManager.filterByLocale()
                for (font in fontList) {
                    // The flag is set only inside the loop, so an empty font list leaves it false
                    // and a later call tries registration again.
                    Companion.setResourcesCopied(true)
                    // Each entry is registered as Done, so border lookups for cloud fonts take the
                    // download-or-load branch below.
                    val info =
                        FontItem(
                                title = font.fontName,
                                fontName = font.fontName,
                                state = PageState.Done,
                                fontPath = "$fontDownloadDir/${font.fontName}",
                                typeFace = null,
                                loaderInfo = font
                        )
                    FontRegistry.register(font.fontName, info)
                }
            }
            //为每个边框加载字体
            gridTemplate.templateInfo.borders?.forEach{
                // A null font name becomes an empty string, and the lookup key is lowercased with
                // the device locale.
                val fontName = it.fontName.orEmpty().lowercase(Locale.getDefault())
                var info = FontRegistry.find(fontName)
                AppLog.error("GridTemplateModel get font info for $fontName, info=$info")
                if(info == null)
                    // A border whose font is not registered keeps its current typeface and display
                    // name.
                    return@forEach
                val assets = context.assets
                it.setOwner(info.state)
                when(info.state){
                    PageState.Idle -> {
                        it.setTypeface(FontRegistry.getTypeface(info.fontName))
                    }
                    // fontPath is read as a path inside the app assets; if loading fails, the
                    // exception is swallowed and the border keeps no new typeface.
                    PageState.Loading -> {
                        try {
                            it.setTypeface(Typeface.createFromAsset(assets, info.fontPath))
                            it.setDisplayName(info.fontPath)
                        }catch (e: Exception){

                        }
                    }
                    PageState.Done -> {
                        AppLog.error("GridTemplateModel find the font name " + info.loaderInfo?.archivesUrl)
                        //字体文件不存在时下载
                        val fontPath = "$fontDownloadDir/${fontName}.ttf"
                        if (!File(fontPath).exists()) {
                            // With no archive URL there is nothing to download, so this border is
                            // skipped.
                            val downloadUrl = info.loaderInfo?.archivesUrl ?: return@forEach
                            AppLog.error("GridTemplateModel starting downloading $downloadUrl to $fontPath")
                            // Each download is awaited inside forEach, so missing fonts are
                            // fetched one after another before the result is sent.
                            val result = downloadFile(downloadUrl, fontPath).await()
                            AppLog.error("GridTemplateModel download done code= $result")
                            // downloadFile returns 0 on success and 1 on any error; on 1 the
                            // border is left unchanged.
                            if(result == 0){
                                it.setDisplayName(fontPath)
                                try {
                                    it.setTypeface(Typeface.createFromFile(fontPath))
                                }catch (e: Exception){

                                }
                            }
                        }else{
                            it.setDisplayName(fontPath)
                            try {
                                it.setTypeface(Typeface.createFromFile(fontPath))
                            }catch (e: Exception){

                            }
                        }
                    }
                    else -> {

                    }
                }
            }

            // Success is sent only after every border has been processed, including any downloads.
            sendEvent(GridTemplateResult.Success(gridTemplate), channel)
        }
    }

    /**
     * Adapts Fuel's callback download into a Deferred: suspendFuncWrap runs on IO and hands over a
     * continuation, which the response callback resumes with 0 on success or 1 on error; the
     * response data itself is not used.
     */
    private suspend fun downloadFile(downLoadPath: String, fontPath: String): Deferred<Int> {
        return suspendFuncWrap(Dispatchers.IO) { _, cont ->
            Fuel.download(downLoadPath)
                    .fileDestination { _, _ ->
                        File(fontPath)
                    }
                    .progress { _, _ ->
                    }
                    .response { _, _, result ->
                        val (_, error) = result
                        // An error in the result is treated as failure; the Result.Failure branch
                        // below covers the same case.
                        if (error != null) {
                            AppLog.debug("error: " + error)
                            try {
                                // resume is wrapped because resuming an already resumed
                                // continuation throws IllegalStateException.
                                cont.resume(1)
                            }catch (e: Exception){

                            }
                        } else {
                            when (result) {
                                is Result.Success -> {
                                    val data = result.value
                                    try {
                                        cont.resume(0)
                                    }catch (e: Exception){

                                    }
                                }
                                is Result.Failure -> {
                                    AppLog.debug("error: ${result.error}")
                                    try {
                                        cont.resume(1)
                                    }catch (e: Exception){

                                    }
                                }
                            }
                        }
                    }
        }
    }
}
