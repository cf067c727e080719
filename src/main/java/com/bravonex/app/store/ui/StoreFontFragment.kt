/*
 * Filters a font store list by tabs built from tag data, and downloads font files. Selecting a tab
 * rebuilds the adapter's items from the adapter's full font list. Language tabs match on a font's
 * languages. Other tabs match tags on single fonts, or on the child fonts of a family. Family
 * child lists can be narrowed in place, so their full lists are saved in an identity map and put
 * back before every new filter. Reselecting the language tab opens a dialog that picks and stores
 * a language, and downloads are tracked in downloadRequests until they succeed.
 */
package com.bravonex.app.store.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import androidx.appcompat.app.AlertDialog
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.android.material.tabs.TabLayout
import com.bravonex.app.R
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.app.resources.font.FontTagInfo
import com.bravonex.app.store.ui.adapter.StoreFontDataAdapter
import com.bravonex.app.utils.CustomTypefaceSpan
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.dialogs.AlertDialogFragment
import com.bravonex.baselib.gridlog.MaterialLog
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.TypefaceUtils
import java.io.File
import java.util.IdentityHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Display Store Font.
 */
class StoreFontFragment : StoreDataFragment() {

    private val tagSelectedListener = object : TabLayout.OnTabSelectedListener {

        override fun onTabSelected(tab: TabLayout.Tab?) {
            // A null tab, a missing adapter or a refresh in progress leaves the list unchanged.
            if (tab == null || mAdapter == null || isRefreshing()) {
                return
            }
            // Every tab gets a FontTagInfo in refreshTagContainer, so this cast relies on tabs
            // only coming from there.
            val tagInfo = tab.tag as FontTagInfo
            // Undo any narrowing from the previous tag first, or families would be filtered
            // against an already reduced child list.
            restoreChildFonts()
            if (tagInfo.isLanguageTag) {
                // The lowercased tag name is compared with each font's languages, and
                // toSet().toList() drops equal duplicates while keeping first-seen order.
                val fonts = (mAdapter as StoreFontDataAdapter).fonts
                    .filter { it.languages.contains(tagInfo.name.lowercase()) }
                    .toSet()
                    .toList()
                setCurrentTag(tagInfo.name)
                mAdapter.apply {
                    setAutoNotify(false)
                    clear()
                    addItems(fonts)
                    notifyDataSetChanged()
                    setAutoNotify(true)
                }
                mRecyclerView.scrollToPosition(0)
            } else {
                val allFonts = (mAdapter as StoreFontDataAdapter).fonts
                val fonts = mutableListOf<FontResourceInfo>()
                for (info in allFonts) {
                    // The Selected tab matches fonts tagged "Selected", ignoring case, instead of
                    // its own name.
                    val tagName = if (tagInfo.isSelectedTag) "Selected" else tagInfo.name
                    // A font without children is kept only if one of its own tags matches; a
                    // family's own tags are never checked.
                    if (info.childFonts.isEmpty()) {
                        if (info.tags.any { it.equals(tagName, true) }) {
                            fonts.add(info)
                        }
                        continue
                    }
                    // The number of matching children decides the outcome: 0 drops the family, 1
                    // shows that child alone, and more shows the narrowed family.
                    val matchCount = info.childFonts.count { subFont ->
                        subFont.tags.any { it.equals(tagName, true) }
                    }
                    if (matchCount == 1) {
                        // A family with a single matching font shows that font on its own
                        info.childFonts.firstOrNull { subFont ->
                            subFont.tags.any { it.equals(tagName, true) }
                        }?.let {
                            fonts.add(it)
                        }
                    } else if (matchCount > 1) {
                        // This replaces childFonts on the shared FontResourceInfo held in allFonts;
                        // the full list is kept in originalChildFonts and restored when another
                        // tag is shown.
                        originalChildFonts.getOrPut(info) { info.childFonts.toMutableList() }
                        // Example: children A and B tagged Bold and C tagged Light, with tag
                        // "bold", give matchCount 2 and childFonts [A, B]. getOrPut saves only the
                        // first copy, which is the full list because of the restore above.
                        info.childFonts = info.childFonts.filter { subFont ->
                            subFont.tags.any { it.equals(tagName, true) }
                        }.toMutableList()
                        fonts.add(info)
                    }
                }
                // Only this branch sorts; language results keep the adapter's order.
                fonts.sortBy { it.displayName }
                setCurrentTag(tagInfo.name)
                mAdapter.apply {
                    setAutoNotify(false)
                    clear()
                    addItems(fonts)
                    notifyDataSetChanged()
                    setAutoNotify(true)
                }
                mRecyclerView.scrollToPosition(0)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
            if (mAdapter == null || isRefreshing()) {
                return
            }
            if ((tab.tag as FontTagInfo).isLanguageTag) {
                // This is -1 when the stored language is not in languageKeys, so no item starts
                // checked.
                val checkedIndex = languageKeys.indexOf(AppSettings.font_language)
                // Display names are built once, on the first reselect, and reused after that.
                if (!languageNamesLoaded) {
                    languageNamesLoaded = true
                    languageNames.clear()
                    for (key in languageKeys) {
                        languageNames.add(FontTagInfo.getLanguageName(key))
                    }
                }
                val dialog = AlertDialog.Builder(requireContext())
                    .setTitle(R.string.languagesub)
                    .setSingleChoiceItems(languageNames.toTypedArray(), checkedIndex) { dialogInterface, _ ->
                        val tagInfo = tab.tag as FontTagInfo
                        // The index comes from the list view's checked position and maps back into
                        // languageKeys.
                        val languageKey = languageKeys[(dialogInterface as AlertDialog).listView.checkedItemPosition]
                        val languageName = FontTagInfo.getLanguageName(languageKey)
                        val tf = TypefaceUtils.loadTypeface(requireContext(), "iconfont.ttf")
                        // The tab label becomes the language name followed by an arrow glyph drawn
                        // with the icon font through a span.
                        tab.text = SpannableStringBuilder().append(languageName).append(" ")
                            .append(getString(R.string.iconfont_arrow_down_bold), CustomTypefaceSpan(tf), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        AppSettings.font_language = languageKey
                        // Restore again, because a tag filter may have narrowed families since the
                        // tab was selected.
                        restoreChildFonts()
                        val fonts = mutableListOf<FontResourceInfo>()
                        // Unlike onTabSelected, this path neither removes duplicates nor sorts.
                        val matched = (mAdapter as StoreFontDataAdapter).fonts
                            .filter { it.languages.contains(languageKey.lowercase()) }
                        for (info in matched) {
                            fonts.add(info)
                        }
                        setCurrentTag(tagInfo.name)
                        mAdapter.apply {
                            setAutoNotify(false)
                            clear()
                            addItems(fonts)
                            notifyDataSetChanged()
                            setAutoNotify(true)
                        }
                        mRecyclerView.scrollToPosition(0)
                        dialogInterface.dismiss()
                    }
                    .create()
                // The dialog is wrapped in a fragment and shown through the fragment manager under
                // a fixed tag.
                val fragment = AlertDialogFragment.create(dialog)
                DialogUtils.showDialogFragment(requireFragmentManager(), fragment, "StoreFontFragment")
            }
        }
    }

    /**
     * Keys compare by reference, so entries don't depend on FontResourceInfo's equals or hashCode.
     * Those could change as childFonts is reassigned. Entries are never removed.
     */
    private val originalChildFonts = IdentityHashMap<FontResourceInfo, MutableList<FontResourceInfo>>()

    private fun restoreChildFonts() {
        for ((info, children) in originalChildFonts) {
            // Each restore assigns a fresh copy, so later narrowing cannot reach the saved list.
            info.childFonts = children.toMutableList()
        }
    }

    fun refreshTagContainer(tagInfos: List<FontTagInfo>) {
        mTagTabLayout.removeAllTabs()
        mTagTabLayout.addOnTabSelectedListener(tagSelectedListener)

        var selectedTab: TabLayout.Tab? = null

        tagInfos.forEach {
            val tab = mTagTabLayout.newTab().apply {
                tag = it
                setText(it.name)
            }
            mTagTabLayout.addTab(tab)
            // Only the first tab is remembered; an empty tagInfos leaves nothing to select.
            if (selectedTab == null) {
                selectedTab = tab
            }
        }

        // After 100 ms the first tab is selected on the main thread, which runs the selection
        // filter for it.
        GlobalScope.launch {
            delay(100)
            withContext(Dispatchers.Main) {
                selectedTab?.select()
            }
        }
    }

    fun handleDownloadOperation(resourceInfo: FontResourceInfo, url: String, path: String, position: Int) {
        // Progress is reset before the request starts; only success sets it to 100.
        resourceInfo.downloadProgress = 0
        val request = Fuel.download(url)
            .fileDestination { _, _ -> File(path) }
            .response { _, _, result ->
                val (bytes, error) = result
                // On error the failure is logged with the current tab's text, or an empty string,
                // and the request stays in downloadRequests.
                if (error != null) {
                    AppLog.debug("error: $error")
                    MaterialLog.logShareTagged(getLogSource(), 0, resourceInfo.id, 4, 3,
                        mTagTabLayout?.getTabAt(mTagTabLayout.selectedTabPosition)?.text?.toString() ?: "")
                } else {
                    when (result) {
                        is Result.Success -> {
                            // The response callback and the registration below both lock
                            // downloadRequests, so their map updates don't interleave.
                            synchronized(downloadRequests) {
                                downloadRequests.remove(resourceInfo)
                            }
                            // The font is handed on before progress reaches 100 and the row is
                            // redrawn.
                            onFontDownloaded(resourceInfo, path)
                            resourceInfo.downloadProgress = 100
                            GlobalScope.launch(Dispatchers.Main) {
                                // The position captured when the download started is the row that
                                // gets refreshed.
                                getStoreAdapter().notifyItemChanged(position)
                            }
                        }
                        is Result.Failure -> {
                            AppLog.debug("error: ${result.error}")
                        }
                    }
                }
            }
        // The request is stored under its FontResourceInfo only after the response handler is
        // attached.
        synchronized(downloadRequests) {
            downloadRequests[resourceInfo] = request
        }
    }
}
