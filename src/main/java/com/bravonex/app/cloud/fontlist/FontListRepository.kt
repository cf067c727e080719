/*
 * Loads the cloud font catalog and hands it out in two ways. queryFontList runs a background
 * coroutine that either reads the cached JSON file or calls the API. It parses the JSON into
 * FontsInfo and posts a FontListResult to the LiveData exposed as fontListResult.
 * queryFontListAsync suspends, always calls the API, and flattens every family's variants into
 * FontResourceInfo entries. The API service is built lazily on first use, so BASE_URL must be set
 * before then.
 */
package com.bravonex.app.cloud.fontlist

import android.content.Context
import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.bravonex.app.cloud.FontListManager
import com.bravonex.app.network.ApiClient
import com.bravonex.app.points.api.ApiException
import com.bravonex.app.points.api.ExceptionConverter
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.SessionState
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.*
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 *  Font list Repository.
 */
class FontListRepository {
    companion object {
        /** The font list server's base URL, a setting like the other clients' list URLs. */
        @JvmField
        var BASE_URL: String = AppConfig.cdnApiUrl

        /**
         * Registered under the CoroutineExceptionHandler key, so uncaught exceptions from
         * coroutines launched with it are only logged at verbose level instead of reaching the
         * thread's default handler.
         */
        private class CoroutineErrorHandler

            :AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                AppLog.verbose("FontListRepository coroutine got ex $exception")
            }
        }
    }

    private val serviceFactory = ApiClient()
    /**
     * Created once per repository on the first read of api; changing BASE_URL after that does not
     * affect this instance.
     */
    private val apiLazy: Lazy<FontListApi> = lazy {
        serviceFactory.createService(
            FontListApi::class.java,
            emptyList(),
            BASE_URL,
            AppConfig.devApiUrl,
            AppConfig.devApiUrl,
            false
        )
    }

    /**
     * Backing LiveData; queryFontList assigns it only on the main dispatcher.
     */
    private val resultData : MutableLiveData<FontListResult> = MutableLiveData()

    val fontListResult: MutableLiveData<FontListResult>
        get() = resultData

    /**
     * Query parameters sent with each font list request, taken from session state, the app version
     * name and the device's Android release.
     */
    fun buildCommonParams(context: Context): Map<String, String> {
        return mapOf(
            "country" to SessionState.getCountry(context),
            "locale" to SessionState.getLocale(context),
            "version" to DialogUtils.getVersionName(context),
            "platform" to "android",
            "platform_version" to Build.VERSION.RELEASE
        )
    }

    val api: FontListApi
        get() {
            return apiLazy.value
        }


    /**
     * Shared by every coroutine that queryFontList launches.
     */
    private val exceptionHandler : CoroutineExceptionHandler = CoroutineErrorHandler()

    /**
     * The returned Job only allows cancellation, and the outcome arrives through fontListResult.
     * sessionId is copied unchanged into both result kinds so observers can match replies to
     * requests.
     */
    fun queryFontList(context: Context, sessionId: String): Job {
        val net = GlobalScope + exceptionHandler

        return net.launch(Dispatchers.Main)  {
            val result = withContext(Dispatchers.IO) {
                // Bounds the whole read-or-fetch step to 30 seconds, which is 30,000 ms.
                val result = withTimeout(TimeUnit.SECONDS.toMillis(30)) {
                    try {
                        val currentTs = System.currentTimeMillis()
                        // Time of the last network attempt. If the last fetch was at T, a call at
                        // T+29 minutes reads the cache and one at T+31 minutes goes to the
                        // network.
                        val fontTs = AppSettings.font_fetch_timestamp

                        // Reuse the cached font list when it was fetched within the last 30 minutes
                        if (currentTs - fontTs <= TimeUnit.MINUTES.toMillis(30) && FontListManager.infoFile.exists()) {
                            val json = FontListManager.infoFile.readText()
                            val result = Gson().fromJson(json, FontsInfo::class.java)
                            // The empty list and empty string are fixed, and the parsed FontsInfo
                            // is the real payload.
                            FontListResult.Success(arrayListOf(), "", sessionId, result)
                        } else {
                            // Stamped before the request, so a failed fetch also restarts the
                            // 30-minute window, during which calls use the file if it exists.
                            AppSettings.font_fetch_timestamp = System.currentTimeMillis()

                            val params = buildCommonParams(context)
                            val json = api.queryFontListV3Async(params).await()

                            val result = Gson().fromJson(json, FontsInfo::class.java)
                            FontListResult.Success(arrayListOf(), "", sessionId, result)
                        }
                    } catch (ex: Exception) {
                        // Normalises any failure into an ApiException, so the Error always carries
                        // a code.
                        val apiException: ApiException =
                            if (ex is ApiException) ex else ExceptionConverter.toApiException(ex)
                        FontListResult.Error(apiException.code, apiException, sessionId)
                    }
                }
                result
            }
            // Posting happens on the main dispatcher, so setValue is legal; observers of
            // fontListResult receive it.
            when (result) {
                is FontListResult.Error -> resultData.value = result
                is FontListResult.Success -> resultData.value = result
            }
        }

    }

    /**
     * sessionId is not used; the call simply delegates.
     */
    suspend fun queryFontListAsync(context: Context, sessionId: String): List<FontResourceInfo> {
        return queryFontListAsync(context)
    }

    /**
     * Does not consult the cache and does not update font_fetch_timestamp.
     */
    suspend fun queryFontListAsync(context: Context): List<FontResourceInfo> {
        return withContext(Dispatchers.IO){
            try {
                val params = buildCommonParams(context)
                val json = api.queryFontListV3Async(params).await()

                val result = Gson().fromJson(json, FontsInfo::class.java)
                var list = mutableListOf<FontResourceInfo>()
                // One entry per variant: a family with three variants yields three entries that
                // share familyName, logoUrl and languages.
                for (item in result.data.fontList) {
                    val tagList = mutableListOf<FontResourceInfo>()
                    for (variant in item.variants) {
                        val fontResourceInfo = FontResourceInfo()
                        fontResourceInfo.isCloudFont = true
                        fontResourceInfo.familyName = item.familyName

                        // The list of per-language preview entries is stored as a JSON string.
                        fontResourceInfo.previewUrl = Gson().toJson(variant.previewUrl)
                        fontResourceInfo.fontName = variant.fontName
                        // Keeps the part after the first slash, so "fonts/a/b.ttf" becomes
                        // "a/b.ttf". With no slash, indexOf returns -1 and the whole URL is kept.
                        val index: Int = variant.fontUrl.indexOf("/")
                        fontResourceInfo.fileName = variant.fontUrl.substring(index + 1)
                        fontResourceInfo.displayName = fontResourceInfo.defaultName
                        fontResourceInfo.logoUrl = item.previewUrl
                        fontResourceInfo.archivesUrl = variant.fontUrl
                        fontResourceInfo.archivesSize = 0
                        fontResourceInfo.downloadProgress = 0
                        fontResourceInfo.type = variant.type
                        fontResourceInfo.tags = variant.tags.toSet()
                        fontResourceInfo.languages = item.languages.toSet()
                        tagList.add(
                            fontResourceInfo
                        )
                    }
                    list.addAll(tagList)
                }
                list
            } catch (ex: Exception) {
                // Any failure, including network or parse errors, yields an empty list, which
                // callers cannot tell apart from an empty catalog.
                mutableListOf<FontResourceInfo>()
            }
        }

    }



}
