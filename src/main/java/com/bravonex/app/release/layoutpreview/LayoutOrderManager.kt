/*
 * Supplies ordered layout ids for the image and video tabs. It uses the copy fetched from the
 * server when one is stored and the bundled asset otherwise. refreshFromServer fetches at most
 * once every two hours, saves the "data" object to a file and stamps the time in AppSettings.
 * loadOrder rereads that file on every lookup. Both sources are keyed by type, then by category id
 * as a string, and hold arrays of id strings.
 */
package com.bravonex.app.release.layoutpreview

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.openAsset
import com.bravonex.baselib.prefs.AppSettings
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection

object LayoutOrderManager {

    private val bundledOrder: JsonObject by lazy {
        BundledOrderLoader.load()
    }

    private val api: LayoutOrderApi by lazy {
        LayoutOrderApiFactory.createApi()
    }

    /**
     * execute runs the request synchronously, so the calling thread blocks and network errors
     * surface as IOException.
     */
    @Throws(IOException::class)
    fun refreshFromServer() {
        // Kiểm tra cache local trước
        val isFresh = isCacheFresh()
        if (isFresh) return

        val response = getApi().getLayoutOrder().execute()

        // networkResponse is null when OkHttp answers from its cache alone, so the code is null in
        // that case and the body is still written.
        val code = response.raw().networkResponse()?.code()
        println("LayoutOrderManager - code = $code")
        if (response.raw().networkResponse()?.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            println("LayoutOrderManager - HTTP_NOT_MODIFIED")
            return
        }

        // A missing body or missing data object gives an empty string, which saveOrderToFile
        // ignores, so the old file and timestamp stay.
        val bodyStr = response.body()?.getAsJsonObject("data")?.toString().orEmpty()
        saveOrderToFile(bodyStr)
    }

    private fun saveOrderToFile(json: String) {
        if (json.isEmpty()) return
        val cacheFile = TheApplication.getAppContext().getFileStreamPath("order_from_server")
        if (!cacheFile.exists()) cacheFile.createNewFile()
        cacheFile.writeText(json)
        AppSettings.order_cache_timestamp = System.currentTimeMillis()
    }

    private fun loadOrder(): JsonObject {
        return try {
            val cacheFile = TheApplication.getAppContext()
                .getFileStreamPath("order_from_server")
            val cachedStr = if (cacheFile.exists()) cacheFile.readText() else null
            val json = cachedStr?.takeIf { it.isNotEmpty() }
                ?.let { Gson().fromJson(it, JsonObject::class.java) }
            // An empty or absent file falls back to the bundled order, and the catch below does
            // the same for a parse error.
            json ?: getBundledOrder()
        } catch (e: Exception) {
            getBundledOrder()
        }
    }

    /**
     * For example, a file saved 90 minutes ago counts as fresh and the request is skipped. At 121
     * minutes it is stale.
     */
    private fun isCacheFresh(): Boolean {
        return TheApplication.getAppContext().getFileStreamPath("order_from_server")
                .exists() && System.currentTimeMillis() - AppSettings.order_cache_timestamp < (60 * 120) * 1000//2h
    }

    fun getOrderedIds(mainTabIndex: Int, categoryId: Int): List<String> {
        return when (mainTabIndex) {
            0 -> loadOrder().idsOf("image", categoryId)
            1 -> loadOrder().idsOf("video", categoryId)
            else -> emptyList()
        }
    }

    fun getBundledOrderedIds(mainTabIndex: Int, categoryId: Int): List<String> = when (mainTabIndex) {
        0 -> getBundledOrder().idsOf("image", categoryId)
        1 -> getBundledOrder().idsOf("video", categoryId)
        else -> emptyList()
    }

    fun reorderGridItems(
        data: List<GridItemInfo>,
        ids: List<String>
    ): List<GridItemInfo> {
        // The result follows the order of ids. Ids without a matching item are dropped, items not
        // in ids are left out, and a repeated id repeats its item.
        return ids.mapNotNull { id ->
            data.firstOrNull { it.id == id }
        }
    }

    @JvmName("bundledOrderJson")
    private fun getBundledOrder(): JsonObject = bundledOrder

    @JvmName("orderApi")
    private fun getApi(): LayoutOrderApi = api

    private fun JsonObject.idsOf(type: String, categoryId: Int): List<String> {
        // A missing type or category gives an empty list.
        val arr = getAsJsonObject(type)
            ?.getAsJsonArray(categoryId.toString())
            ?: return emptyList()
        return arr.map { it.asString }
    }

    private object BundledOrderLoader {
        fun load(): JsonObject = try {
            val ins = openAsset(TheApplication.getAppContext(), "gridsLayouts/order")
            val reader = BufferedReader(InputStreamReader(ins, Charsets.UTF_8))
            Gson().fromJson(reader, JsonObject::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed asset read yields an empty object, so every bundled lookup then returns an
            // empty list.
            JsonObject()
        }
    }

    private object LayoutOrderApiFactory {
        fun createApi(): LayoutOrderApi {
            // This 5 MiB HTTP cache lives in cacheDir, apart from the order file of the same name
            // in the files directory.
            val cache = Cache(
                File(TheApplication.getAppContext().cacheDir, "order_from_server"),
                5 * 1024 * 1024L
            )
            val client = OkHttpClient.Builder()
                .cache(cache)
                .build()
            val host = AppConfig.cdnApiUrl
            println("LayoutOrderManager - host = $host")
            return Retrofit.Builder()
                .baseUrl(host)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(LayoutOrderApi::class.java)
        }
    }
}
