/*
 * Wraps the Unsplash endpoints in suspend calls that turn errors into return values, and stores
 * the user's search tags as a JSON list in app settings. Photo loads and searches ask for 64 items
 * a page.
 */
package com.bravonex.baselib.unsplash.apiservice

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.result.Result
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.unsplash.UnsplashConfig
import com.bravonex.baselib.unsplash.data.SearchResponse
import com.bravonex.baselib.unsplash.data.UnsplashPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object UnsplashRepository {
    /**
     * Set only while loadPhotos awaits its request; both the success path and the catch path clear
     * it.
     */
    private var isLoading = false
    private val api = UnsplashApiProvider.api
    val defaultTags = arrayListOf<String>("Trending", "Love", "Birthday")

    suspend fun loadPhotos(page: Int): Result<List<UnsplashPhoto>> {
        return try {
            isLoading = true
            val response = api.loadPhotos(UnsplashConfig.accessKey, page, 64, "latest").await()
            isLoading = false
            Result.Success(response)
        } catch (e: Throwable) {
            isLoading = false
            Result.Failure(e)
        }
    }

    suspend fun searchPhoto(query: String, page: Int): SearchResponse {
        return try {
            val response = api.searchPhotos(UnsplashConfig.accessKey, query, page, 64).await()
            // A code of 0 marks success, while the catch returns SearchResponse(-1), so callers
            // tell the two apart by code.
            response.code = 0;
            response
        } catch (e: Exception) {
            SearchResponse(-1)
        }
    }

    fun loadSavedTags(): java.util.ArrayList<String> {
        val tagsString = AppSettings.unsplash_search_list
        // The anonymous TypeToken subclass keeps the generic list type that Gson needs.
        val type = object : TypeToken<java.util.ArrayList<String>>() {
        }.type
        try {
            return Gson().fromJson<java.util.ArrayList<String>>(tagsString, type)
        } catch (e: Exception) {
            // Stored text that fails to parse gives an empty list.
            return java.util.ArrayList()
        }

    }

    fun saveTags(items: java.util.ArrayList<String>) {
        try {
            val tagsString = Gson().toJson(items)
            AppSettings.unsplash_search_list = tagsString
        } catch (e: Exception) {

        }
    }

    public suspend fun trackDownload(url: String?) {
        if (!url.isNullOrEmpty()) {
            // The client id is added with "?", so the URL is expected to have no query of its own.
            val finalUrl = "$url${UnsplashConfig.clientIdQuery}"
            api.trackDownload(finalUrl)
        }
    }

    /**
     * Java callers cannot call the suspend function directly, so this launches it on the IO
     * dispatcher and returns the Job.
     */
    fun triggerDownloadFromJava(url: String): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            trackDownload(url)
        }
    }

}
