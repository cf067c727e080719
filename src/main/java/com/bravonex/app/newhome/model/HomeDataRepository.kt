/*
 * Loads the home page feed and publishes each result on an unbounded channel that readers consume
 * in order. Each refresh first sends the cached copy, or null when none loads. When the network is
 * up, it then requests fresh data synchronously, stores it in the cache and sends it tagged as
 * remote. Each item carries a source code so readers can tell cached, remote and empty results
 * apart. Because the request blocks, refresh must run off the main thread.
 */
package com.bravonex.app.newhome.model

import android.os.Build
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.common.BuildConfigHelper
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.http.HttpClientBase
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.baselib.sns.cache.SnsResponseCache
import com.bravonex.baselib.sns.data.response.ResponseWithDataSource
import com.bravonex.baselib.util.CrashlyticsUtils
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.HashMap

object HomeDataRepository :HttpClientBase(){
        private const val SOURCE_EMPTY = 1
        private const val SOURCE_LOCAL = 2
        private const val SOURCE_REMOTE = 3
        private const val SOURCE_STALE = 4
        /**
         * Only the remote and empty codes are public, so readers compare an item's source against
         * these two.
         */
        val sourceRemote: Int get() = SOURCE_REMOTE
        val sourceEmpty: Int get()  = SOURCE_EMPTY
        /**
         * Unlimited capacity means trySend never drops an item for lack of space, so a refresh
         * that reaches the network queues two items in order, for example local and then remote.
         */
        val homePageChannel = Channel<ResponseWithDataSource<HomePageResponse>>(Channel.UNLIMITED)
        /**
         * Read once when the object initialises: debug builds use the stage address, other builds
         * the CDN address.
         */
        private val BASE_URL = if (BuildConfigHelper.isDebug()) AppConfig.stageApiUrl else AppConfig.cdnApiUrl
        private fun createRequestBuilder(tag: String): OkHttpClient.Builder {
                return createClientBuilder(tag)
        }

        // Built from BASE_URL on each refresh, so the feed follows the address setting.
        private val apiService: HomeApiService get() =
                Retrofit.Builder().baseUrl(BASE_URL)
                        .client(createRequestBuilder("new_home_page").build())
                        .addCallAdapterFactory(CoroutineCallAdapterFactory())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build().create(HomeApiService::class.java)

        fun refresh() {
                val oldHomePageResponse = loadLocalData()
                // A missing or unreadable cache still sends an item, with null data and the empty
                // code, so every refresh starts with one cache-step item.
                if (oldHomePageResponse == null) {
                        homePageChannel.trySend(ResponseWithDataSource(oldHomePageResponse, SOURCE_EMPTY))
                } else {
                        homePageChannel.trySend(ResponseWithDataSource(oldHomePageResponse, SOURCE_LOCAL))
                }
                // Offline, the refresh ends after the cache-step item, so readers get one item
                // rather than two.
                if (!NetworkUtils.isNetworkAvailable()) {
                        return
                }
                val headers = buildHeaders()
                val country = DialogUtils.getCountry();
                val language = DialogUtils.getLanguage();
                val queryMap = HashMap<String,String>()
                queryMap["country"] = country;
                queryMap["locale"] = language;
                queryMap["page"] = "1"
                queryMap["version"] = BuildConfigHelper.getVersionName()
                queryMap["apilevel"] = Build.VERSION.SDK_INT.toString()
                queryMap["platform"] = "android";
                queryMap["app"] = "APP_ID_PLACEHOLDER";
                queryMap["tail_id"] = GdprCheckUtils.getKeySuffix();
                val call: Call<HomePageResponse> = apiService.getHomeData(headers,queryMap)
                var response: Response<HomePageResponse>? = null
                // Only IOException is caught, and it leaves response null, which is reported below
                // as empty; any other exception propagates to the caller.
                try {
                        response = call.execute()
                } catch (e: IOException) {
                        e.printStackTrace()
                }
                if (response != null && response.isSuccessful) {
                        val rawResponse = response.raw()
                        val priorResponse = rawResponse.priorResponse()
                        // 304: content unchanged, serve the cached copy
                        if (priorResponse != null && priorResponse.code() == 304) {
                                // Nothing is saved here; the item re-reads the cache but is tagged
                                // remote.
                                homePageChannel.trySend(ResponseWithDataSource(loadLocalData(), SOURCE_REMOTE))
                                return
                        }
                        // The body is cached before it is sent, so the next refresh's first item
                        // already shows this data.
                        saveLocalData(response.body())
                        homePageChannel.trySend(ResponseWithDataSource(response.body(), SOURCE_REMOTE))
                } else {
                        // Covers both a thrown IOException and an HTTP error status; readers get
                        // null with the empty code even after a cached item was sent.
                        homePageChannel.trySend(ResponseWithDataSource(null, SOURCE_EMPTY))
                }
        }

        /**
         * Cache read failures, including a class missing at run time, are logged and become null,
         * so callers cannot tell a broken cache from an empty one.
         */
        private fun loadLocalData() : HomePageResponse? {
                var homePageResponse: HomePageResponse? = null
                try {
                        val snsResponseCache = SnsResponseCache(HomePageResponse::class.java)
                        homePageResponse = snsResponseCache.load() as? HomePageResponse
                } catch (e: Exception) {
                        CrashlyticsUtils.logException(e)
                } catch (e1: NoClassDefFoundError) {
                        CrashlyticsUtils.logException(e1)
                }
                return homePageResponse
        }


        private fun saveLocalData(data: HomePageResponse?) {
                val snsResponseCache = SnsResponseCache(HomePageResponse::class.java)
                snsResponseCache.save(data)
        }


        private fun buildHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["X-UniqueID"] = getUniqueId()
                return headers
        }


        private fun getUniqueId(): String {
                return GdprCheckUtils.getAndroidID()
        }
}
