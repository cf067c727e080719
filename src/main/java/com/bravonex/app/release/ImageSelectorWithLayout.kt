package com.bravonex.app.release

import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import androidx.lifecycle.lifecycleScope
import com.bravonex.app.R
import com.bravonex.app.release.imageselector.ImageSearchResult
import com.bravonex.app.release.imageselector.ImageSelectorCardFragment
import com.bravonex.app.release.imageselector.ItemSourceCallback
import com.bravonex.app.result.Result
import com.bravonex.baselib.unsplash.UnsplashConfig
import com.bravonex.baselib.unsplash.apiservice.UnsplashRepository
import com.bravonex.baselib.unsplash.data.UnsplashPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * The picker in its layout style, with an Unsplash tab beside the device's media: Unsplash photos
 * load a page at a time as the grid reaches its end, and a picked one is downloaded first.
 */
class ImageSelectorWithLayout : ImageSelector(), ItemSourceCallback {

    /** What the full-screen preview hears back from the picker. */
    interface PreviewCallback {
        fun onPathSelected(path: String)
        fun hideLoading()
    }

    override val layoutStyle = "ImageSelectorWithLayout"
    private val unsplash = ArrayList<MediaViewHolder.MediaItem>()
    private var unsplashPage = 0
    private var unsplashLoading = false
    private var previewCallback: PreviewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (selectionMode != SelectionMode.SELECT_FOR_VIDEO_ITEMS) {
            val fragment = ImageSelectorCardFragment()
            fragment.arguments = Bundle().apply {
                putString(ImageSelectorCardFragment.layoutStyleArgKey, layoutStyle)
                putBoolean("extra_hide_camera", true)
            }
            fragment.setTab("tab_unsplash")
            fragment.setItemListener(this)
            pagerAdapter.addFragment(fragment)
            onScrolledToBottom()
            findViewById<View>(R.id.selector_search).apply {
                visibility = View.VISIBLE
                setOnClickListener { search() }
            }
        }
    }

    /** Opens the Unsplash search; its results replace the Unsplash tab's photos. */
    private fun search() {
        lifecycleScope.launch {
            val result = loadItems("") as? ImageSearchResult.SUCCESS ?: return@launch
            unsplash.clear()
            addPhotos(result.response.results)
            pagerAdapter.fragments.firstOrNull { it.getTab() == "tab_unsplash" }?.setItems(ArrayList(unsplash))
            pager.currentItem = pagerAdapter.fragments.indexOfFirst { it.getTab() == "tab_unsplash" }
        }
    }

    /** Shows UnSplashSearchFragment over the picker and waits for the search it completes. */
    override suspend fun loadItems(query: String): ImageSearchResult? = suspendCoroutine { continuation ->
        val fragment = UnSplashSearchFragment()
        fragment.keyword = query
        fragment.continuation = continuation
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, UnSplashSearchFragment.TAG).commitAllowingStateLoss()
    }

    private fun addPhotos(photos: List<UnsplashPhoto>) {
        for (photo in photos) {
            val urls = photo.urls ?: continue
            unsplash.add(MediaViewHolder.MediaItem(urls.small ?: urls.regular ?: continue).apply {
                title = urls.regular
                detail = photo.id
                tag = photo.links?.download_location
            })
        }
    }

    /** The preview button of a cell opens the full-screen preview, which pages through the tab's items. */
    override fun onSelectionReady(path: String, type: Int, items: List<MediaViewHolder.MediaItem>, isCustomFolder: Boolean, tabStr: String) {
        val preview = NewImageSelectorImagePreview()
        preview.setMediaList(ArrayList(items), tabStr)
        preview.setSource(items.getOrNull(type)?.path ?: path, type, isCustomFolder)
        previewCallback = preview
        supportFragmentManager.beginTransaction().add(android.R.id.content, preview, PREVIEW_TAG).commitAllowingStateLoss()
    }

    override fun onToggleState(state: Boolean): Boolean {
        if (!state) {
            supportFragmentManager.findFragmentByTag(PREVIEW_TAG)?.let { supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
            previewCallback = null
        }
        return super.onToggleState(state)
    }

    /** Back with the preview open closes the preview, as its own "<" does. */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentByTag(PREVIEW_TAG) != null) onToggleState(false) else super.onBackPressed()
    }

    /** Loads the next page of Unsplash photos (one request at a time). */
    fun onScrolledToBottom() {
        val fragment = pagerAdapter.fragments.firstOrNull { it.getTab() == "tab_unsplash" } ?: return
        if (unsplashLoading) return
        unsplashLoading = true
        lifecycleScope.launch {
            val result = UnsplashRepository.loadPhotos(unsplashPage + 1)
            unsplashLoading = false
            if (result is Result.Success) {
                unsplashPage++
                addPhotos(result.result)
                fragment.setItems(ArrayList(unsplash))
            } else if (unsplash.isEmpty()) {
                fragment.setItems(null)
            }
        }
    }

    fun getAllMedia(): List<MediaViewHolder.MediaItem>? = unsplash

    fun getVideoMedia(): List<MediaViewHolder.MediaItem>? = mediaItems.filter { BitmapPool.isVideo(it.path) }

    override fun onItemSelected(item: MediaViewHolder.MediaItem, tab: String) {
        if (URLUtil.isValidUrl(item.path)) fetchThenPick(item) else super.onItemSelected(item, tab)
    }

    override fun onMediaSelected(editImage: EditImage, tabStr: String) {
        val item = unsplash.firstOrNull { it.path == editImage.path || it.title == editImage.path }
        if (item != null) fetchThenPick(item) else super.onMediaSelected(editImage, tabStr)
    }

    /** Downloads an Unsplash photo (once) and picks the local file; Unsplash is told of the download. */
    private fun fetchThenPick(item: MediaViewHolder.MediaItem) {
        lifecycleScope.launch {
            val target = UnsplashConfig.getDownloadPath(item.detail) + ".jpg"
            val ok = withContext(Dispatchers.IO) {
                try {
                    if (!File(target).isFile) {
                        UnsplashConfig.ensureDownloadDir()
                        val response = OkHttpClient().newCall(Request.Builder().url(item.title ?: item.path).build()).execute()
                        val body = response.body()
                        if (!response.isSuccessful || body == null) {
                            response.close()
                            return@withContext false
                        }
                        val part = File("$target.part")
                        body.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                        if (!part.renameTo(File(target))) return@withContext false
                    }
                    item.tag?.let { UnsplashRepository.trackDownload(it) }
                    true
                } catch (e: Exception) {
                    false
                }
            }
            previewCallback?.hideLoading()
            if (ok) {
                previewCallback?.onPathSelected(target)
                selectPath(target)
            }
        }
    }

    companion object {
        private const val PREVIEW_TAG = "NewImageSelectorImagePreview"
    }
}
