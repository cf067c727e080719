/*
 * Shows a font picker for the editor's selected text item as a RecyclerView of downloaded fonts,
 * up to three online suggestions and the system fonts. loadFontList rebuilds the shared fontItems
 * list and fontInfoMap under a lock on a background dispatcher. A new FontAdapter is then built
 * over a copy of fontItems and attached on the main thread. Row taps post events into
 * FontViewModel's LiveData, and observers registered in onCreate react to them: one applies the
 * typeface to the selected item, one opens a delete dialog, and one downloads a cloud font with
 * Fuel and reselects it. findCachedView memoizes view lookups until onDestroyView clears them.
 */
package com.bravonex.app.release

import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.kittinunf.fuel.Fuel
import com.google.gson.Gson
import com.bravonex.app.R
import com.bravonex.app.cloud.FontListManager
import com.bravonex.app.cloud.FragmentFontFilePicker
import com.bravonex.app.cloud.fontlist.FontsInfo.Data.Font.Variant.PreviewUrl
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.resources.font.FontResourceHelper
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.app.store.ui.StoreActivity
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.dialogs.AlertDialogFragment
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.report.events.FontActionReport
import com.bravonex.baselib.report.events.FontDownloadReport
import com.bravonex.baselib.report.events.ResourceShowReport
import com.bravonex.baselib.report.events.StoreEntryReport
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.font.FontNameReader
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the import callback for the font file picker it opens, and as the premium dialog
 * callback, whose subscription success opens that same picker.
 */
class FragmentTextFont : CommonBaseFragment(), FragmentFontFilePicker.OnFontImportListener,
        PremiumDialogManager.PremiumDialogListener {

    companion object

    /**
     * Resolved on first use, so the fragment must be attached by then; a host that is not an
     * EditorActivity makes the cast throw.
     */
    private val editorActivity by lazy {
        requireActivity() as EditorActivity
    }

    /**
     * Keyed by lowercased font name. loadFontList writes it on Dispatchers.IO and onBindViewHolder
     * reads it on the main thread, hence the synchronized wrapper; it is cleared only in
     * onDestroy.
     */
    private val fontInfoMap: MutableMap<String, FontResourceInfo> =
            Collections.synchronizedMap(LinkedHashMap())

    /**
     * Rows in display order, rebuilt from scratch by every loadFontList call. Each adapter
     * receives its own copy, so a rebuild never changes the contents of an adapter that is already
     * attached.
     */
    private val fontItems: MutableList<FontItem> =
            Collections.synchronizedList(ArrayList<FontItem>())
    /**
     * Online fonts of type 0 for the current font language, minus any already downloaded; step 4
     * of loadFontList draws the suggestion rows from here.
     */
    private val localFontInfos: MutableList<FontResourceInfo> =
            Collections.synchronizedList(ArrayList<FontResourceInfo>())

    /**
     * fontItems is still empty at construction, so this first adapter has no rows. It exists only
     * so mAdapter is non-null before onViewCreated replaces it.
     */
    private var mAdapter: FontAdapter = FontAdapter(needDelayViewBtnText = false,
            contents = ArrayList(fontItems))

    /**
     * Created lazily by findCachedView. A lookup that found nothing is stored as null and so is
     * looked up again on the next call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Created directly rather than through a ViewModelProvider, so it is not retained across
     * configuration changes and lives only as long as this fragment instance.
     */
    private val mViewModel: FontViewModel = FontViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Default the font language from the current locale.
        if (TextUtils.isEmpty(AppSettings.font_language)) {
            // Runs only while the setting is empty, so once it is set, a later locale change does
            // not overwrite the user's font language.
            AppSettings.font_language = FontResourceHelper.scriptForLocale(
                    TheApplication.getAppContext().resources.configuration.locale)
        }
        // Registered against the fragment's own lifecycle in onCreate, so it stays in place across
        // view recreations. It applies whichever row was chosen to the text item currently
        // selected on the photo view.
        mViewModel.getFontSelectEvents().observe(this, Observer { event ->
            event?.let {
                if (editorActivity.getPhotoView() == null) {
                    return@Observer
                }
                val position = event.position
                val selected = editorActivity.getPhotoView()?.selectedItem
                if (selected != null && selected is EditableTextItem) {
                    // Keep the selected font visible, moving one row ahead near the list edges.
                    val list = findCachedView(R.id.edit_font_list) as RecyclerView?
                    if (list != null && position >= 0 && position < mAdapter.itemCount) {
                        val layoutManager =
                                list.layoutManager as LinearLayoutManager

                        // Scrolling one row beyond the chosen one keeps a neighbour visible. For
                        // example, with position 5 and at least 7 rows: if row 5 is first visible
                        // or row 6 is last visible, scroll to 6. Otherwise, if the first visible
                        // row is 5 or 4, scroll to 4. Otherwise scroll to 5.
                        if ((layoutManager.findFirstVisibleItemPosition() == position
                                        || layoutManager.findLastVisibleItemPosition() == position + 1)
                                && mAdapter.itemCount > position + 1) {
                            list.smoothScrollToPosition(position + 1)
                        } else if ((layoutManager.findFirstVisibleItemPosition() == position
                                        || layoutManager.findFirstVisibleItemPosition() == position - 1)
                                && position - 1 >= 0) {
                            list.smoothScrollToPosition(position - 1)
                        } else {
                            list.smoothScrollToPosition(position)
                        }
                    }

                    // Resolved by the row's name, which is the same key the adapter uses to draw
                    // that row's preview text.
                    val typeface = FontManager.getTypeface(event.value.name)
                    // setTypeface can throw an Error such as out-of-memory on large text. The item
                    // is then reset, and the panel closes unless the item has already left the
                    // canvas.
                    try {
                        // Only Error subclasses are caught here; an Exception thrown by setFont
                        // passes through to the LiveData dispatch.
                        selected.setFont(typeface, true, event.value.name)
                    } catch (error: Error) {
                        error.printStackTrace()
                        selected.setNeedReset(true)
                        selected.setResetPending(true)

                        if (selected is TextItem) {
                            selected.setNeedsUpdate(true)
                            selected.setNeedRedraw(true)
                        }

                        // The panel is removed only while the failed item still belongs to the
                        // photo view; otherwise the flags are set and nothing else happens.
                        if (editorActivity.getPhotoView()?.getItems()?.contains(selected) == true) {
                            editorActivity.removeFragment("FragmentTextFont")
                        }

                        return@Observer
                    }

                    editorActivity.getPhotoView()?.invalidate()
                    // Repaints the list so the highlight follows selectedPosition, which the
                    // tapped row set before posting the event.
                    mAdapter.notifyDataSetChanged()
                }
            }
        })

        // Fed by a row's trash button. The item's fileName goes to the dialog as the file name,
        // with an empty string as its directory.
        mViewModel.getItemClickEvents().observe(this, Observer { event ->
            event?.let {
                val item = event.value
                if (item is DownloadedFontItem) {
                    showDeleteFontDialog("", item.fileName)
                    mAdapter.notifyDataSetChanged()
                }
            }
        })

        // Fed by tapping a cloud row. The file is written into FontManager's font directory under
        // the resource's fileName, so the next loadFontList finds it as a downloaded font.
        mViewModel.getDownloadEvents().observe(this, Observer { event ->
            val fontInfo = event.value
            FontDownloadReport.report(6, 22, fontInfo.fontName, 4, 3, "")
            FontActionReport(33, FontActionReport.Source.EDITOR.value,
                    FontActionReport.Action.DOWNLOAD.value, fontInfo.fontName, fontItems.size).send()
            // Download the font file into the font directory, then select it.
            Fuel.download(fontInfo.archivesUrl)
                    .fileDestination { _, _ ->
                        File(FontManager.getFontDir(), fontInfo.fileName)
                    }
                    .progress { readBytes, totalBytes ->
                        println("download font progress =  " + (readBytes * 100.0f / totalBytes).toInt() + "%")
                    }
                    .responseString { _, _, _ ->
                        viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                            // Fuel calls responseString once the request ends, whether it
                            // succeeded or failed. The launch goes through
                            // viewLifecycleOwnerLiveData, so nothing runs when the view is already
                            // gone. selectFontByNativeName then reloads the list and clicks the
                            // new row.
                            selectFontByNativeName(fontInfo.fontName)
                        }
                    }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_font, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(R.id.store_font_icon_click_image) as LinearLayout).setOnClickListener {
            // Opens the store screen and records the entry separately from any font selection.
            StoreActivity.start(requireActivity(), 6, 1000)
            StoreEntryReport.report(4, 10)
        }

        (findCachedView(R.id.user_font_import) as LinearLayout).setOnClickListener {
            // Premium users get the picker at once. Others see the premium dialog, and
            // OnSubScribeSuccess opens the picker after a subscription.
            if (IabUtils.isPremiumUser()) {
                DialogUtils.showDialogFragment(requireActivity().supportFragmentManager,
                        FragmentFontFilePicker.newInstance(this@FragmentTextFont),
                        "FragmentFontFilePicker")
            } else {
                PremiumDialogManager.showPremiumDialog(68, 6, "", this@FragmentTextFont, false,
                        requireActivity().supportFragmentManager, 6)
            }
        }

        // The list is loaded off the main thread, and the adapter and layout manager are only
        // attached back on Main, so the RecyclerView is never touched from the IO dispatcher.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                loadFontList()
            }

            withContext(Dispatchers.Main) {
                findCachedView(R.id.font_loading_progress)?.apply {
                    visibility = View.GONE
                }

                // The layout manager is set only here. Later reloads swap the adapter but keep
                // this layout manager, which the select observer casts to LinearLayoutManager.
                val recyclerView = findCachedView(R.id.edit_font_list) as RecyclerView
                recyclerView.layoutManager = LinearLayoutManager(context,
                        LinearLayoutManager.VERTICAL, false)

                mAdapter = FontAdapter(needDelayViewBtnText = false, contents = ArrayList(fontItems))
                recyclerView.adapter = mAdapter
                // Runs after the new adapter is attached, so the highlight and scroll apply to the
                // adapter that is actually on screen.
                updateCurrentFontSelectedPosition()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            FontActionReport(33, FontActionReport.Source.EDITOR.value,
                    FontActionReport.Action.DISPLAY.value).send()
            ResourceShowReport.report(1, 68, "", 0)
        }
    }

    /**
     * fontItems is reported and left intact, while fontInfoMap is emptied; a later loadFontList
     * fills both again.
     */
    override fun onDestroy() {
        FontActionReport(33, FontActionReport.Source.EDITOR.value,
                FontActionReport.Action.HAS_FONTS_COUNT.value, "", fontItems.size).send()
        fontInfoMap.clear()
        super.onDestroy()
    }

    /**
     * Highlights the row for the font of the selected text item. A row matches when its name
     * equals either element of fontInfo, ignoring case. For rows named A, B, C and a fontInfo
     * second element of "b", the position is 1. When no text item is selected, no font is loaded
     * or nothing matches, row 0 is used.
     */
    private fun updateCurrentFontSelectedPosition() {
        if (editorActivity.getPhotoView() == null) {
            CrashlyticsUtils.logException(RuntimeException("PhotoView is NULL!!"))
            return
        }
        val selected = editorActivity.getPhotoView()?.selectedItem
        var selectedFontPosition = 0
        if (editorActivity.getPhotoView() != null && selected != null
                && selected is EditableTextItem && FontManager.getFontCount() != 0) {
            val fontInfo = selected.fontInfo
            val position = fontItems.indexOfFirst { item ->
                item.name.equals(fontInfo.first, true)
                        || item.name.equals(fontInfo.second, true)
            }
            if (position >= 0) {
                selectedFontPosition = position
            }
        }

        mAdapter.setSelectedPosition(selectedFontPosition)
        mAdapter.notifyDataSetChanged()

        // The scroll is launched rather than run inline, so it happens in a later main-thread
        // turn, after the adapter change above has been handled.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            if (selectedFontPosition >= 0 && selectedFontPosition < mAdapter.itemCount) {
                val recyclerView = findCachedView(R.id.edit_font_list) as RecyclerView
                recyclerView.smoothScrollToPosition(selectedFontPosition)
            }
        }
    }

    /**
     * Repeats the full reload-and-click path for the name the current adapter has highlighted; it
     * does nothing when no row is highlighted.
     */
    fun reselectCurrentFont() {
        mAdapter.getSelectedFontName()?.let {
            selectFontByNativeName(it)
        }
    }

    /**
     * Must be called on the main thread while the view exists, since the non-null casts below need
     * the list and progress bar. The adapter is detached first so no stale rows show during the
     * reload.
     */
    fun selectFontByNativeName(nativeName: String) {
        val recyclerView = findCachedView(R.id.edit_font_list) as RecyclerView
        recyclerView.adapter = null

        // Show loading state
        val loadingBar = findCachedView(R.id.font_loading_progress) as ProgressBar
        loadingBar.visibility = View.VISIBLE

        // Launched on the view scope so it is cancelled with the view. The isAdded checks below
        // guard the view access once the coroutine resumes.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            loadFontList()
            // needDelayViewBtnText is true here, so this adapter reloads FontManager in its init
            // block when its row count differs from FontManager's font count.
            mAdapter = FontAdapter(true, ArrayList(fontItems))

            withContext(Dispatchers.Main) {
                findCachedView(R.id.font_loading_progress)?.apply {
                    visibility = View.GONE
                }
                val recyclerView = findCachedView(R.id.edit_font_list) as RecyclerView
                recyclerView.adapter = mAdapter
                mAdapter.notifyDataSetChanged()

                // Looked up in the new adapter's rows by exact name, ignoring case; -1 means the
                // font is not listed and no click follows.
                val targetPosition = mAdapter.indexOfFontName(nativeName)

                if (isAdded) {
                    // Wait for the list to be laid out before scrolling to the font
                    (findCachedView(R.id.edit_font_list) as RecyclerView).viewTreeObserver
                            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                // A one-shot listener: it removes itself on the first layout pass.
                                // The removeGlobalOnLayoutListener fallback covers platform
                                // versions that lack removeOnGlobalLayoutListener.
                                override fun onGlobalLayout() {
                                    try {
                                        (findCachedView(R.id.edit_font_list) as RecyclerView?)
                                                ?.viewTreeObserver
                                                ?.removeOnGlobalLayoutListener(this)
                                    } catch (e: NoSuchMethodError) {
                                        (findCachedView(R.id.edit_font_list) as RecyclerView?)
                                                ?.viewTreeObserver
                                                ?.removeGlobalOnLayoutListener(this)
                                    }
                                    // scrollToPosition brings the row into range, but its view
                                    // holder may only exist after a later layout, which is why the
                                    // click is retried below.
                                    if (targetPosition != -1) {
                                        (findCachedView(R.id.edit_font_list) as RecyclerView?)
                                                ?.scrollToPosition(targetPosition)
                                        // Click the target row once it is bound, retrying for a short while
                                        lifecycleScope.launch {
                                            val maxRetry = 20
                                            var retry = 0
                                            while (retry <= maxRetry && isAdded) {
                                                delay(TimeUnit.MILLISECONDS.toMillis(100L))
                                                val itemView = (findCachedView(R.id.edit_font_list) as RecyclerView)
                                                        .findViewHolderForAdapterPosition(targetPosition)?.itemView
                                                if (itemView != null) {
                                                    itemView.performClick()
                                                    return@launch
                                                }
                                                retry++
                                            }
                                        }
                                    }
                                }
                            })
                }
            }
        }
    }

    override fun onDestroyView() {
        // Stops pending loads and scroll callbacks tied to this view before it is torn down.
        viewLifecycleOwner.lifecycleScope.coroutineContext.cancelChildren()
        viewLifecycleOwner.lifecycleScope.coroutineContext.cancel()
        super.onDestroyView()
        // Cleared after the view is gone so a recreated view never gets views cached from the old
        // one.
        clearViewCache()
    }

    /**
     * The lock on the fragment keeps two reloads from different coroutines from interleaving their
     * clear and add calls on the shared lists. Example of the result: downloaded fonts D1 and D2,
     * in that iteration order, become [D2, D1, S...] with index 2. Suggestions C1, C2 and C3, each
     * inserted at index 2, then give [D2, D1, C3, C2, C1, S...].
     */
    private fun loadFontList() {
        synchronized(this@FragmentTextFont) {
            // Rescans the font files first, so the steps below see files that were just
            // downloaded, deleted or imported.
            FontManager.reload()
            // Step1. to scan all local cloud font file.
            localFontInfos.clear()
            FontListManager.getFontList(AppSettings.font_language).forEach {
                // Every listed font goes into the map whatever its type or language, so the
                // adapter can also find preview data for downloaded fonts.
                fontInfoMap[it.fontName.lowercase()] = it
                if (it.type == 0 && it.languages.contains(AppSettings.font_language)) {
                    localFontInfos.add(it)
                }
            }

            // Step2. to parse all local system font name.
            fontItems.clear()
            // System fonts are appended in FontManager's order; the row name is the native name,
            // and the second name is the display font name.
            FontManager.getSystemFonts().map { SystemFontItem(it.nativeName, it.fontName) }
                    .forEach {
                        fontItems.add(it)
                    }

            // Step3. to parse downloaded font file.
            var index = 0
            try {
                for (font in FontManager.getDownloadedFonts()) {
                    // A downloaded font with no matching map entry is skipped, so it does not
                    // appear in the list at all.
                    val fontInfo = fontInfoMap[font.nativeName.lowercase(Locale.ENGLISH)]
                    if (fontInfo != null) {

                        // For a non-premium user, a downloaded font of type 1 has its file deleted
                        // when it exists and gets no row.
                        if (!IabUtils.isPremiumUser() && fontInfo.type == 1) {
                            // Premium fonts are removed for non-premium users
                            File(font.filePath).let {
                                if (it.exists()) {
                                    it
                                } else {
                                    null
                                }
                            }?.delete()
                        } else {
                            // index counts the downloaded rows placed at the front; step 4 inserts
                            // the suggestions at this offset.
                            ++index
                            fontItems.add(0, DownloadedFontItem(font.nativeName, font.fontName,
                                    font.filePath.orEmpty(), fontInfo.type))

                            // remove installed font resource from the online suggestions
                            localFontInfos.removeAll { localFontInfo ->
                                localFontInfo.fileName == fontInfo.fileName
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure stops step 3 part way; rows added before it stay, and index still
                // counts them.
                CrashlyticsUtils.logException(e)
            }

            // Step4. to add up to three online fonts after the downloaded ones.
            if (NetworkUtils.isNetworkAvailable()) {
                try {
                    localFontInfos.iterator().let {
                        var counter = 0
                        while (it.hasNext() && counter < 3) {
                            val fontInfo = it.next()
                            val cloudFontItem = CloudFontItem(fontInfo)
                            fontItems.add(index, cloudFontItem)
                            counter++
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Deletes the file at fontFileName under fontFilePath. The list is reloaded even when the file
     * was missing or could not be deleted.
     */
    private fun deleteFonts(fontFilePath: String, fontFileName: String) {
        val fontFile = File(fontFilePath, fontFileName)
        if (fontFile.exists() && fontFile.delete()) {
            // rescan local font file
            FontManager.reload()

            editorActivity.getPhotoView()?.let { view ->
                view.takeIf { it.selectedItem != null && it.selectedItem is EditableTextItem }
            }?.let { currentView ->
                val selected = currentView.selectedItem as EditableTextItem

                // Avoid switch to missing font
                if (!FontManager.isFontAvailable(selected.fontInfo.first)) {
                    // When the selected text item's font is no longer available, it falls back to
                    // the default typeface under the name "Regular". The highlight moves to the
                    // row named "Regular", or to -1 (no highlight) when there is none.
                    selected.setFont(Typeface.DEFAULT, true, "Regular")
                    mAdapter.setSelectedPosition(fontItems.indexOfFirst { it.name == "Regular" })
                }
            }
        }

        val recyclerView = findCachedView(R.id.edit_font_list) as RecyclerView
        recyclerView.adapter = null

        // Show loading state
        val loadingBar = findCachedView(R.id.font_loading_progress) as ProgressBar
        loadingBar.visibility = View.VISIBLE
        // Same detach, reload and reattach sequence as selectFontByNativeName, but with no scroll
        // or click afterwards.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            loadFontList()
            withContext(Dispatchers.Main) {
                findCachedView(R.id.font_loading_progress)?.apply {
                    visibility = View.GONE
                }

                // Redraws the canvas in case the selected item's font was switched above.
                editorActivity.getPhotoView()?.invalidate()

                mAdapter = FontAdapter(needDelayViewBtnText = true, contents = ArrayList(fontItems))
                val recyclerView = findCachedView(R.id.edit_font_list) as RecyclerView
                recyclerView.adapter = mAdapter
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun showDeleteFontDialog(fontFilePath: String, fontFileName: String) {
        // The key listener consumes only the HOME key; every other key, including BACK, falls
        // through to the dialog. Only the positive button deletes anything.
        AlertDialog.Builder(requireActivity())
                .setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_HOME }
                .setOnCancelListener { }
                .setMessage(requireActivity().getString(R.string.delete_font_title))
                .setPositiveButton(requireActivity().getString(R.string.folder_delete_ok)) { _, _ ->
                    deleteFonts(fontFilePath, fontFileName)
                }
                .setNegativeButton(requireActivity().getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
                .show().let {
                    // The dialog that was just shown is wrapped in an AlertDialogFragment, so the
                    // fragment manager tracks it under this tag.
                    DialogUtils.showDialogFragment(requireFragmentManager(),
                            AlertDialogFragment.create(it), "deleteFontDialog")
                }
    }

    override fun onDialogDismiss() {
    }

    /**
     * Reached after a non-premium user subscribes from the dialog opened by the import button; it
     * opens the file picker they originally asked for.
     */
    override fun OnSubScribeSuccess() {
        DialogUtils.showDialogFragment(requireActivity().supportFragmentManager,
                FragmentFontFilePicker.newInstance(this),
                "FragmentFontFilePicker")
    }

    /**
     * Called by the file picker with the imported font's path. Runs the reload on the view's
     * lifecycle scope.
     */
    override fun onFontImported(path: String) {

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Clears FontListManager's cached list so the reload below picks up the newly imported
            // font.
            FontListManager.clearCache()
            loadFontList()
            withContext(Dispatchers.Main) {
                findCachedView(R.id.font_loading_progress)?.apply {
                    visibility = View.GONE
                }

                editorActivity.getPhotoView()?.invalidate()

                mAdapter = FontAdapter(needDelayViewBtnText = true, contents = ArrayList(fontItems))
                val recyclerView = findCachedView(R.id.edit_font_list) as RecyclerView
                recyclerView.adapter = mAdapter
                val fontName = File(path).name
                // The row is matched by the file name up to its first dot: "/fonts/MyFont.ttf"
                // gives "MyFont", and "My.Font.ttf" gives "My". The name must contain a dot,
                // otherwise indexOf returns -1 and substring throws.
                val newFileName = fontName.substring(0, fontName.indexOf("."))
                // selectFont posts a SelectionEvent, so the typeface is applied to the text item
                // by the onCreate observer, not here. A name that matches no row only skips the
                // selection; the toast still shows.
                mAdapter.selectFont(newFileName)
                val toastView = layoutInflater.inflate(R.layout.music_error_toast, null)
                toastView.findViewById<TextView>(R.id.toast_text).setText(R.string.font_import_success)
                // The custom toast sits at the bottom, lifted 90 dp so it clears the panel's
                // controls.
                val height = DensityUtils.dpToPx(requireContext(), 90.0f)
                val toast = Toast(requireContext())
                toast.setGravity(Gravity.BOTTOM, 0, height)
                toast.duration = Toast.LENGTH_SHORT
                toast.view = toastView
                toast.show()
            }
        }

    }


    /**
     * name is the key for matching, selection and typeface lookup. realName holds the second name:
     * the font name for system and downloaded rows, and the file name for cloud rows.
     */
    open class FontItem(val name: String = "", val realName: String = "")

    class SystemFontItem(name: String = "", realName: String = "") : FontItem(name, realName)

    /**
     * fileName is filled from the font's file path, and type is copied from the matching
     * FontResourceInfo.
     */
    class DownloadedFontItem(
            name: String,
            realName: String,
            val fileName: String,
            val type: Int
    ) : FontItem(name, realName)

    /**
     * A suggestion that is not yet downloaded; tapping it starts a download instead of a
     * selection.
     */
    class CloudFontItem(val fontInfo: FontResourceInfo) :
            FontItem(fontInfo.fontName, fontInfo.fileName)

    /**
     * Each post creates a new holder, so the observer always receives a fresh object carrying the
     * row's payload.
     */
    open class EventHolder<T>(val value: T)

    class SelectionEvent(val position: Int, data: FontItem) :
            EventHolder<FontItem>(data)

    class ItemClickEvent(data: FontItem) : EventHolder<FontItem>(data)

    class DownloadEvent(data: FontResourceInfo) : EventHolder<FontResourceInfo>(data)

    /**
     * Posts come from click listeners through postValue. Several posts made before the main thread
     * runs are merged, and only the last one reaches the observers registered in onCreate.
     */
    class FontViewModel : ViewModel() {
        private val fontSelectEvents: MutableLiveData<SelectionEvent> = MutableLiveData()
        private val itemClickEvents: MutableLiveData<ItemClickEvent> = MutableLiveData()
        private val downloadEvents: MutableLiveData<DownloadEvent> = MutableLiveData()

        fun getFontSelectEvents(): MutableLiveData<SelectionEvent> = fontSelectEvents
        fun getItemClickEvents(): MutableLiveData<ItemClickEvent> = itemClickEvents
        fun getDownloadEvents(): MutableLiveData<DownloadEvent> = downloadEvents
    }

    /**
     * Looks up the row's views once per holder, so binding does not call findViewById again.
     */
    class FontViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fontNameView = itemView.findViewById<TextView>(R.id.font_text)
        val fontImageView = itemView.findViewById<ImageView>(R.id.font_image)
        val trashBinButton = itemView.findViewById<IconFontTextView>(R.id.font_trash_bin_btn)
        val downloadButton =
                itemView.findViewById<IconFontTextView>(R.id.font_download_btn)
        val downloadProgress = itemView.findViewById<ProgressBar>(R.id.font_download_progress)
    }

    /**
     * Inner class, so it reads the fragment's fontInfoMap and mViewModel and uses the fragment's
     * isAdded and resources when binding.
     */
    inner class FontAdapter(needDelayViewBtnText: Boolean, private val contents: MutableList<FontItem>) :
            RecyclerView.Adapter<FontViewHolder>() {

        /**
         * -1 means no row is highlighted; getSelectedFontName returns null in that case.
         */
        private var selectedPosition = -1
        private val gson = Gson()

        init {
            // Reloads FontManager only on request and only when this adapter's row count differs
            // from FontManager's font count.
            if (needDelayViewBtnText && contents.size != FontManager.getFontCount()) {
                FontManager.reload()
            }
        }

        fun setSelectedPosition(position: Int) {
            selectedPosition = position
        }

        override fun getItemCount(): Int {
            return contents.size
        }

        /**
         * Linear scan that returns the first row whose name matches, ignoring case, or -1 when
         * none does.
         */
        fun indexOfFontName(name: String): Int {
            for (i in contents.indices) {
                val item: FontItem = contents[i]
                if (item.name.equals(name, true)) {
                    return i
                }
            }
            return -1
        }

        /**
         * Returns null rather than -1 when no row matches, and changes nothing then. On a match it
         * highlights the row and posts a SelectionEvent, whose observer applies the font later on
         * the main thread.
         */
        fun selectFont(nativeName: String): Int? {
            var index: Int? = indexOfFontName(nativeName)
            if (index == -1) {
                index = null
            }
            if (index != null) {
                selectedPosition = index
                val _fontViewModel = mViewModel
                val event: SelectionEvent =
                        SelectionEvent(selectedPosition, contents[selectedPosition])
                _fontViewModel.getFontSelectEvents().postValue(event)

                notifyDataSetChanged()
            }
            return index
        }

        /**
         * Locks on the adapter and checks the bounds, so -1 or a position beyond the rows gives
         * null instead of an exception.
         */
        fun getSelectedFontName(): String? {
            synchronized(this) {
                return if (selectedPosition >= 0 && selectedPosition < contents.size) {
                    contents[selectedPosition].name
                } else {
                    null
                }
            }
        }

        /**
         * Each row type sets every visibility it uses, because recycled holders keep whatever the
         * previous item left. Click listeners capture the bound position; the list is only ever
         * replaced wholesale, so that position stays valid.
         */
        override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
            val item: FontItem = contents[position]
            if (item is DownloadedFontItem) {
                holder.downloadProgress.visibility = View.GONE
                holder.downloadButton.visibility = View.GONE
                holder.trashBinButton.visibility = View.VISIBLE
                val upResource =
                        fontInfoMap[item.name.lowercase()]
                // A downloaded font with resource info is drawn from that info; without it, the
                // row falls back to its plain name.
                if (upResource != null) {
                    holder.fontNameView.visibility = View.GONE
                    holder.fontImageView.visibility = View.GONE
                    if (upResource.isCloudFont) {
                        val previewUrls = gson.fromJson(upResource.previewUrl,
                                Array<PreviewUrl>::class.java)
                        holder.fontImageView.visibility = View.VISIBLE
                        val requestBuilder = Glide.with(holder.fontImageView).asBitmap()
                        // Chooses the preview for the current font language, or else the first
                        // one. For previews [en, ja] with the language ja, the ja URL is used;
                        // with fr, the en URL.
                        val preview = previewUrls.firstOrNull {
                            it.lang == AppSettings.font_language
                        }
                        requestBuilder.load(preview?.url ?: previewUrls.firstOrNull()?.url)
                                .listener(object : RequestListener<Bitmap> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?,
                                                              target: Target<Bitmap>,
                                                              isFirstResource: Boolean): Boolean {
                                        // Fall back to the font name drawn in its own typeface
                                        holder.fontNameView.visibility = View.VISIBLE
                                        holder.fontImageView.visibility = View.GONE
                                        // Underscores in the name are shown as spaces, so
                                        // "Open_Sans" reads "Open Sans".
                                        holder.fontNameView.text = item.name.replace("_", " ")
                                        holder.fontNameView.typeface = FontManager.getTypeface(item.name)
                                        // Returning false lets Glide go on with its own failure
                                        // handling for the target after the fallback text is set.
                                        return false
                                    }

                                    override fun onResourceReady(resource: Bitmap, model: Any,
                                                                 target: Target<Bitmap>?,
                                                                 dataSource: DataSource,
                                                                 isFirstResource: Boolean): Boolean {
                                        return false
                                    }
                                })
                                .into(holder.fontImageView)
                    } else {
                        holder.fontNameView.visibility = View.VISIBLE
                        holder.fontNameView.typeface = FontManager.getTypeface(upResource.fontName)
                        try {
                            // For a non-cloud resource, archivesUrl is read as a local file path.
                            // The full name is taken from the font file, and if reading fails, the
                            // resource's fontName is shown.
                            holder.fontNameView.text = FontNameReader.fromFile(
                                    File(upResource.archivesUrl)).fullName
                        } catch (exception: Exception) {
                            holder.fontNameView.text = upResource.fontName
                        }
                    }
                } else {
                    holder.fontNameView.visibility = View.VISIBLE
                    holder.fontImageView.visibility = View.GONE
                    holder.fontNameView.text = item.name
                    holder.fontNameView.typeface = FontManager.getTypeface(item.name)
                }
                holder.trashBinButton.setOnClickListener {
                    mViewModel.getItemClickEvents().postValue(ItemClickEvent(item))
                }
                // The highlight is set here without notifyDataSetChanged; the select observer
                // calls it once it has applied the font.
                holder.itemView.setOnClickListener {
                    setSelectedPosition(position)
                    mViewModel.getFontSelectEvents().postValue(SelectionEvent(position, item))
                }
            } else if (item is CloudFontItem) {
                holder.downloadProgress.visibility = View.GONE
                holder.downloadButton.visibility = View.VISIBLE
                holder.trashBinButton.visibility = View.GONE
                holder.fontImageView.visibility = View.VISIBLE
                holder.fontNameView.visibility = View.GONE

                val previewUrls = gson.fromJson(item.fontInfo.previewUrl,
                        Array<PreviewUrl>::class.java)
                val requestBuilder = Glide.with(holder.fontImageView).asBitmap()
                val preview = previewUrls.firstOrNull {
                    it.lang == AppSettings.font_language
                }
                requestBuilder.load(preview?.url ?: previewUrls.firstOrNull()?.url)
                        .listener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(e: GlideException?, model: Any?,
                                                      target: Target<Bitmap>,
                                                      isFirstResource: Boolean): Boolean {
                                return false
                            }

                            override fun onResourceReady(resource: Bitmap, model: Any,
                                                         target: Target<Bitmap>?,
                                                         dataSource: DataSource,
                                                         isFirstResource: Boolean): Boolean {
                                return false
                            }
                        })
                        .into(holder.fontImageView)

                // The row switches to its spinner at once. It stays that way until the download
                // completes and the list is rebuilt by selectFontByNativeName.
                holder.itemView.setOnClickListener {
                    setSelectedPosition(position)
                    mViewModel.getDownloadEvents().postValue(DownloadEvent(item.fontInfo))
                    holder.downloadProgress.visibility = View.VISIBLE
                    holder.downloadButton.visibility = View.GONE
                }
            } else {
                holder.downloadProgress.visibility = View.GONE
                holder.downloadButton.visibility = View.GONE
                holder.trashBinButton.visibility = View.GONE
                holder.fontImageView.visibility = View.GONE
                holder.fontNameView.visibility = View.VISIBLE

                holder.fontNameView.text = item.name
                holder.fontNameView.typeface = FontManager.getTypeface(item.name)
                holder.itemView.setOnClickListener {
                    setSelectedPosition(position)
                    mViewModel.getFontSelectEvents().postValue(SelectionEvent(position, item))
                }
            }

            // Fragment.resources needs an attached fragment, so colours are applied only while the
            // fragment is added.
            if (isAdded) {
                if (selectedPosition == position) {
                    holder.itemView.setBackgroundColor(resources.getColor(R.color.edit_font_list_selected_bg))
                } else {
                    holder.itemView.setBackgroundColor(resources.getColor(R.color.transparent))
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
            return createItemViewHolder(parent, viewType)
        }

        /**
         * viewtype is not used; every row, whatever its kind, is built from the same layout.
         */
        fun createItemViewHolder(parent: ViewGroup, viewtype: Int): FontViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.free_ch_font_text, parent, false)
            return FontViewHolder(view)
        }
    }

    /**
     * Returns null before the view is created or after it is destroyed; cached hits are returned
     * without touching the view tree.
     */
    fun findCachedView(resId: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()

        var cachedView = viewCache!![resId]
        if (cachedView == null) {
            val rootView = view ?: return null
            cachedView = rootView.findViewById(resId)
            viewCache!![resId] = cachedView
        }
        return cachedView
    }

    /**
     * Empties the cache rather than dropping it, so the next findCachedView reuses the same map.
     */
    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
