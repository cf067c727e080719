/*
 * Downloads the font list when the view is created and, whether or not that succeeds, fills the
 * adapter and the tag tabs from the list FontListManager then holds for the chosen font language.
 * A tap on a font hands its URL, target path and adapter position to StoreFontFragment. A font
 * that is already on disk, already in downloadRequests or has no URL is left alone. Tearing down
 * the view disposes the list load and cancels and forgets every request in downloadRequests.
 */
package com.bravonex.app.store.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.cloud.FontListManager
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.app.resources.font.FontTagInfo
import com.bravonex.app.store.ui.adapter.BaseStoreAdapter
import com.bravonex.app.store.ui.adapter.StoreFontDataAdapter
import com.bravonex.app.store.viewmodel.StoreViewModel
import com.bravonex.baselib.prefs.AppSettings
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.google.android.material.tabs.TabLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File

/**
 * The font page of the store: fetches the font list, shows it by tag (the "Selected" tag, the
 * fonts' own tags, then the language tag) and downloads a tapped font into the fonts folder.
 */
abstract class StoreDataFragment : Fragment() {
    /**
     * Always a StoreFontDataAdapter, created in onCreateView; the cast in showFonts relies on
     * that.
     */
    protected lateinit var mAdapter: BaseStoreAdapter<FontResourceInfo>
    protected lateinit var mRecyclerView: RecyclerView
    protected lateinit var mTagTabLayout: TabLayout
    /**
     * Lowercased, deduplicated languages of the fonts shown; the language tag is added only when
     * this list is non-empty.
     */
    protected val languageKeys = mutableListOf<String>()
    protected var languageNamesLoaded = false
    protected val languageNames = mutableListOf<String>()
    /**
     * Keyed by the font object, so whether a font counts as already requested follows
     * FontResourceInfo's equality.
     */
    protected val downloadRequests = HashMap<FontResourceInfo, CancellableRequest>()
    private var refreshing = false
    private var currentTag: String? = null
    private var loadDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_store_page, container, false)
        mRecyclerView = view.findViewById(R.id.store_list)
        mTagTabLayout = view.findViewById(R.id.store_tag_tabs)
        view.findViewById<View>(R.id.store_tag_container).visibility = View.VISIBLE
        mAdapter = StoreFontDataAdapter(requireContext())
        // Buying and tapping a font both download it; tapping a downloaded one calls
        // StoreActivity.finishWithSelection with the font tab, when the host is a StoreActivity.
        mAdapter.setListener(object : BaseStoreAdapter.OnItemActionListener<FontResourceInfo> {
            override fun onPurchaseClick(info: FontResourceInfo) = download(info)
            override fun onDownloadedClick(info: FontResourceInfo) {
                (activity as? StoreActivity)?.finishWithSelection(false, StoreActivity.TAB_FONT)
            }
            override fun onItemClick(info: FontResourceInfo) = download(info)
            override fun onItemBound(info: FontResourceInfo) {}
        })
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = mAdapter
        load(view.findViewById(R.id.store_empty))
        return view
    }

    private fun load(emptyText: TextView) {
        refreshing = true
        // onErrorComplete turns a failed download into completion, so the block below runs either
        // way, on the main thread because it touches views.
        loadDisposable = FontListManager.downloadFromServerRx()
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                refreshing = false
                FontListManager.clearCache()
                showFonts(FontListManager.getFontList(AppSettings.font_language))
                // The failure text is set every time but shows only when the adapter ended up
                // empty, e.g. a failed download with no list to fall back on.
                emptyText.setText(R.string.store_load_failed)
                emptyText.visibility = if (mAdapter.itemCount == 0) View.VISIBLE else View.GONE
                activity?.let { ViewModelProvider(it).get(StoreViewModel::class.java).postReset() }
            }
    }

    private fun showFonts(fonts: List<FontResourceInfo>) {
        // A font is downloaded when its file is in the fonts folder (as the font panel counts it), or imported by the user.
        fonts.forEach { if (it.isUserFont || File(FontListManager.fontsDir, it.fileName).isFile) it.downloadProgress = 100 }
        (mAdapter as StoreFontDataAdapter).fonts = fonts
        mAdapter.setItems(fonts)
        languageKeys.clear()
        // E.g. languages "EN", "en" and "Ja" across the fonts give the keys "en" and "ja".
        languageKeys.addAll(fonts.flatMap { it.languages }.map { it.lowercase() }.distinct())
        val tags = mutableListOf(FontTagInfo("Selected", isSelectedTag = true))
        // "Selected" always leads; other tags keep their first-seen order and any case of
        // "Selected" is dropped, so "Hand", "selected", "Hand", "Bold" give Selected, Hand, Bold.
        fonts.flatMap { it.tags }.filter { !it.equals("Selected", true) }.distinct().forEach { tags.add(FontTagInfo(it)) }
        if (languageKeys.isNotEmpty()) tags.add(FontTagInfo(getString(R.string.languagesub), isLanguageTag = true))
        (this as? StoreFontFragment)?.refreshTagContainer(tags)
    }

    private fun download(info: FontResourceInfo) {
        // Skips a font that is downloaded, already has a request, or has a null or empty archive
        // URL.
        if (info.isDownloadedToLocal() || downloadRequests.containsKey(info) || info.archivesUrl.isNullOrEmpty()) return
        val dir = File(FontListManager.fontsDir).apply { mkdirs() }
        // An empty file name falls back to the font name; the position passed on is -1 when the
        // font is not among the adapter's items.
        val path = File(dir, info.fileName.ifEmpty { info.fontName }).path
        (this as? StoreFontFragment)?.handleDownloadOperation(info, info.archivesUrl, path, mAdapter.items.indexOf(info))
    }

    fun isRefreshing() = refreshing

    fun setCurrentTag(tag: String) {
        currentTag = tag
    }

    /**
     * 0 when the host is not a StoreActivity or has no entry source.
     */
    fun getLogSource(): Int = (activity as? StoreActivity)?.entrySource?.toInt() ?: 0

    fun getStoreAdapter(): BaseStoreAdapter<FontResourceInfo> = mAdapter

    /** A font finished downloading: it counts as downloaded and the fonts panel reloads its list. */
    fun onFontDownloaded(info: FontResourceInfo, path: String) {
        info.archivesPath = path
        info.archieveState = 2
        FontListManager.clearCache()
    }

    override fun onDestroyView() {
        // Disposed first so a late list callback cannot touch the views being destroyed; requests
        // are then cancelled and cleared while holding the map's lock.
        loadDisposable?.dispose()
        synchronized(downloadRequests) {
            downloadRequests.values.forEach { it.cancel() }
            downloadRequests.clear()
        }
        super.onDestroyView()
    }
}
