/*
 * Shows the editor's horizontal strip of background choices and turns taps on it into edits of the
 * selected text item or of the image background. The strip can hold a none entry, an image entry,
 * a loading placeholder, a folder separator and one thumbnail per background resource. Each resume
 * rebuilds the strip with a loading placeholder and posts to a conflated channel. A coroutine
 * draining that channel loads the resource list off the main thread, waits for a purchase state
 * and fills the adapter again. Other coroutines started in onCreate listen on the shared view
 * model's channels and on two picker channels, all under a Job that onDestroy cancels. A resource
 * tap opens or updates the FragmentBgListSub panel, and a preview dialog may also appear whose use
 * and download callbacks update the manager and reload the list.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.ad.loader.ToponRewardedAdLoader
import com.bravonex.app.R
import com.bravonex.app.common.Resources
import com.bravonex.app.iab.IabPurchaseState
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.iab.PremiumService
import com.bravonex.app.release.BgListContract.BgItemClickListener
import com.bravonex.app.release.BgListContract.BgListItem
import com.bravonex.app.release.model.BackgroundViewModel
import com.bravonex.app.release.model.BgItem
import com.bravonex.app.release.viewmodel.BgResourceViewModel
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.resources.ResourceInfoHelper
import com.bravonex.app.resources.bg.BackgroundResourcesInfo
import com.bravonex.app.resources.bg.BackgroundResourcesList
import com.bravonex.app.resources.bg.BackgroundResourcesManager
import com.bravonex.app.resources.bg.ResourceDownloadChecker
import com.bravonex.app.store.ui.BaseDetailDialog
import com.bravonex.app.store.ui.DetailPreviewDlgFragment
import com.bravonex.app.store.ui.adapter.BaseStoreAdapter
import com.bravonex.app.utils.BgCountStore
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.image.ImageLoadOptions
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.gridlog.LockStateCode
import com.bravonex.baselib.gridlog.MaterialLog
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.prefs.MembershipPrefs
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceLockUtils
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.view.IconFontTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Serves as its own BgItemClickListener for BgAdapter and as a CoroutineScope, so every bare
 * launch here runs in scopeContext and ends when job is cancelled.
 */
class FragmentBgList : CommonBaseFragment(), BgItemClickListener, CoroutineScope {

    /**
     * Taken from the activity's ViewModelProvider in onAttach, so every fragment of the same
     * activity that asks for BackgroundViewModel shares this instance and its channels.
     */
    private var releaseModel: BackgroundViewModel? = null
    private var editorActivity: EditorActivity? = null
    /**
     * Set by configure. showNoneItem and showImageItem are read by resetItems, and all three are
     * forwarded to the sub panel in openDetailSub.
     */
    private var showNoneItem = false
    private var showPickerEntry = false
    private var showImageItem = false
    /**
     * Remembers a text item's opacity from before the none entry cleared its background, so that a
     * second tap on the none entry can restore that opacity.
     */
    private var textStateSaved = false
    private var savedTextIndex = 0
    /**
     * Pixel size for 50dp, set in onCreateView; every view holder sizes its row with it, so
     * binding before onCreateView would give zero-sized rows.
     */
    private var thumbSize = 0
    private var listContainer: ViewGroup? = null
    private var folderItemView: View? = null
    private var bgList: BackgroundResourcesList? = null
    /**
     * Result of collectBgInfos. BgViewHolder treats a resource as available when its id appears in
     * this list, and fills it from the manager if the background load has not finished yet.
     */
    private var bgInfos: List<BackgroundResourcesInfo>? = null

    /**
     * Volatile because LiveData observers write it while row binding reads it.
     */
    @Volatile
    private var iabResult: IabPurchaseState? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: BgAdapter? = null
    /**
     * Activity-scoped model holding the cached background list and the drops counter that
     * fetchBgResourceListAsync compares before keeping a fetched list.
     */
    private var downloadViewModel: BgResourceViewModel? = null
    private var rewardedAdLoader: ToponRewardedAdLoader? = null
    private val job = Job()
    /**
     * Main.immediate runs launched blocks at once when already on the main thread, and the Job
     * lets onDestroy cancel every loop started by this fragment.
     */
    private val scopeContext: CoroutineContext = Dispatchers.Main.immediate + job

    override val coroutineContext: CoroutineContext
        get() = scopeContext

    /**
     * Returns the manager's cached list of downloaded backgrounds and revalidates it once.
     * Resources whose recorded archive state no longer matches a fresh archive check are deleted
     * locally. A null cache skips the loop, is still marked checked, and null is returned.
     */
    private fun collectBgInfos(): List<BackgroundResourcesInfo>? {
        val cachedList = BackgroundResourcesManager.getInstance().cachedList
        // An empty list is returned at once, without being marked checked, so the check runs again
        // on a later call.
        if (cachedList != null && cachedList.size == 0) {
            return cachedList
        }

        // The checked flag lives on the manager singleton, so only the first call after it is
        // cleared pays for the archive checks.
        if (BackgroundResourcesManager.getInstance().isChecked) {
            return cachedList
        }
        var stillValid = true
        val invalidList = ArrayList<BackgroundResourcesInfo>()
        if (cachedList != null && cachedList.size == 0) {
            return cachedList
        }
        cachedList?.forEach { resource ->
            val state = ResourceInfoHelper.confirmArchiveValid(resource, false)
            if (resource.archieveState != state) {
                invalidList.add(resource)
                stillValid = false
            }
        }
        // Deletions happen after the scan, so the cached list is not changed while it is being
        // iterated.
        if (!stillValid) {
            invalidList.forEach { resource ->
                ResourceInfoHelper.deleteLocalResource(resource)
            }
            invalidList.clear()
        }
        BackgroundResourcesManager.getInstance().markChecked()
        return cachedList
    }

    /**
     * Runs collectBgInfos on the IO dispatcher because it checks archives and may delete local
     * resources. Await resumes on the main context, so bgInfos is assigned on the main thread.
     */
    private suspend fun getDownloadListAsync() {
        val collectTask = async(Dispatchers.IO) { collectBgInfos() }
        bgInfos = collectTask.await()
    }

    /**
     * Uses the Activity overload of onAttach, which runs before onCreate. The channel loops
     * started in onCreate rely on releaseModel being set here, and return at once if it is null.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if (context is FragmentActivity) {
            downloadViewModel =
                ViewModelProviders.of(context).get(BgResourceViewModel::class.java)
            releaseModel =
                ViewModelProviders.of((context as FragmentActivity?)!!)
                    .get(com.bravonex.app.release.model.BackgroundViewModel::class.java)
        }
        if (context is EditorActivity) {
            // The rewarded ad loader is only available from EditorActivity. It is later handed to
            // each DetailPreviewDlgFragment created in checkAvailable.
            rewardedAdLoader = (context as EditorActivity).getRewardedAdLoader("TOPON_REWARDED_PLACEMENT_ID")
            editorActivity = context
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Starts tracking the purchase state before the first list fetch, so that iabResult is set
        // as early as LiveData delivers it.
        observeIabResult()
        launch { getDownloadListAsync() }
        monitorChannels()
        launch { this@FragmentBgList.monitorEvents() }
        launch { monitorPageChanged() }
        // Each value on colorChannel, the channel given to ColorMainFragment, opens the full
        // picker. The value itself is ignored.
        launch {
            for (ignored in colorChannel) {
                openFullColorPicker()
            }
        }
        // Each value on pickerChannel, the channel given to the full picker, reopens
        // ColorMainFragment. Together the two loops switch between the pickers.
        launch {
            for (ignored in pickerChannel) {
                openColorPicker()
            }
        }
    }

    /**
     * Follows page changes reported on the shared pageChannel. It scrolls the strip to the
     * matching resource and moves the selection highlight. Resources without a remoteInfo, or not
     * present in positionByPackage, are skipped.
     */
    private suspend fun monitorPageChanged() {
        val model =
            releaseModel
                ?: return
        for (state in model.pageChannel) {
            val info = state.remoteInfo ?: continue
            // positionByPackage only holds type 4 rows, so while the loading placeholder is shown
            // every lookup misses and nothing scrolls.
            val pos = positionByPackage[info.packageName] ?: continue
            if (adapter == null) {
                continue
            } else {
                pos.also { recyclerView?.scrollToPosition(it) }
                // Redraws the old selected row and then the new one, so that only one row shows
                // the gridselected marker.
                adapter!!.notifyItemChanged(adapter!!.selectedPosition)
                adapter!!.selectedPosition = pos
                adapter!!.notifyItemChanged(adapter!!.selectedPosition)
            }
        }
    }

    /**
     * Forwards each index from the shared selectedChannel to applyIndex until the scope is
     * cancelled.
     */
    private suspend fun monitorEvents() {
        val activity =
            releaseModel
                ?: return
        for (state in activity.selectedChannel) {
            applyIndex(state)
        }
    }

    /**
     * Applies an index chosen elsewhere. In text mode it becomes the alpha of a selected TextItem
     * or the background style of a selected WaterMarkSocialItem. In image mode it becomes the
     * global backgroundId. Nothing happens while the editor is busy.
     */
    private fun applyIndex(i: Int) {
        val activity = editorActivity
        activity ?: return
        if (activity.isBusy) {
            return
        }

        // Text mode returns even when nothing is selected, so the image background is never
        // changed from text mode.
        if (mode == MODE_TEXT) {
            var selectedItem = activity.photoView.getSelectedItem()
            if (selectedItem != null && selectedItem is TextItem) {
                selectedItem.setTextAlpha(i)
                activity.photoView.invalidate()
            }
            if (selectedItem != null && selectedItem is WaterMarkSocialItem) {
                selectedItem.setBackgroundStyle(i)
                activity.photoView.invalidate()
            }
            return
        }

        ImageContainer.getInstance().backgroundId = i
    }

    /**
     * Bound to the fragment's lifecycle, so LiveData stops delivering after destruction and
     * removes this observer on its own.
     */
    private fun observeIabResult() {
        PurchaseStatusLiveData.getInstance()
            .observe(this, { it -> iabResult = it })
    }

    /**
     * MODE_IMAGE or MODE_TEXT, set by configure. It decides whether taps edit the selected text
     * item or the image background.
     */
    private var mode = MODE_IMAGE
    /**
     * The type 2 resources of the last fetched list. checkAvailable passes them as the item list
     * of the store adapter inside the preview dialog.
     */
    private val paidBgs: MutableList<BackgroundResourcesInfo> = ArrayList()

    /**
     * Starts two loops. Each conflated page request triggers a fresh list fetch. Each resource
     * posted on the shared infoChannel is checked and may open a preview dialog.
     */
    private fun monitorChannels() {
        launch {
            for (ignored in pageChannel) {
                fetchBgResourceListAsync()
            }
        }
        launch {
            val model: BackgroundViewModel = releaseModel ?: return@launch
            for (state in model.infoChannel) {
                checkAvailable(state)
            }
        }
    }

    /**
     * Call before the fragment resumes: resetItems reads the flags on every resume, and mode is
     * read by clicks, binding and picker setup.
     */
    fun configure(showNone: Boolean, showPicker: Boolean, showImage: Boolean, type: Int) {
        showNoneItem = showNone
        showPickerEntry = showPicker
        showImageItem = showImage
        mode = type
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null root the attach flag has no effect, so the inflated layout is returned
        // unattached for the fragment to host.
        val view = inflater.inflate(R.layout.fragment_bg_list, null, true) as ViewGroup
        listContainer = view
        recyclerView = listContainer!!.findViewById(R.id.cb_right_panel_1)
        val lm = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerView!!.layoutManager = lm
        // Thumbnails are 50dp squares, for example 150px at a density of 3.
        thumbSize = dpToPx(50)
        addStoreItem()
        // Same store target as FolderClickListener and the type 5 entry.
        view.findViewById<IconFontTextView>(R.id.goToStore).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val activity = editorActivity
                if (activity != null) {
                    activity.openStore(3, 2, true)
                }
            }
        })

        return view
    }

    // Only acts when a store entry view already exists: a fresh one is inflated and added,
    // while the existing one is turned into the store entry.
    private fun addStoreItem() {
        val storeView = folderItemView
        if (storeView != null) {
            val inflater = LayoutInflater.from(requireActivity())
            folderItemView = inflater.inflate(R.layout.thumbnail_bg_folder_item_text, null)
            folderItemView?.layoutParams = ViewGroup.LayoutParams(thumbSize, thumbSize)
            val image = folderItemView?.findViewById<View>(R.id.bgthumb)
            image?.visibility = View.GONE
            val folderContainer: ViewGroup? = folderItemView?.findViewById<ViewGroup>(R.id.bgthumb_iconfont)
            storeView.visibility = View.VISIBLE
            storeView.tag = -4
            storeView.setOnClickListener(FolderClickListener(storeView, this))
            val textView = storeView.findViewById<TextView>(R.id.bgthumb_iconfont_tv)
            textView.setText(R.string.iconfont_store_more)
            storeView.setBackgroundResource(0)
            listContainer?.addView(folderItemView, 0)
        }
    }

    /**
     * Adds a resource as a type 4 row. A type 2 resource is left out of the strip while the
     * network is unavailable.
     */
    private fun addBgItem(resource: BackgroundResourcesInfo) {
        val netStatus = NetworkUtils.isNetworkAvailable()
        if (!netStatus && resource.type == 2) {
            return
        }
        val item = BgListItem()
        item.type = 4
        item.info = resource
        items.add(item)
    }

    /**
     * Opens the store from the folder entry view. The view argument is not kept.
     */
    class FolderClickListener(view: View, private val parent: FragmentBgList) : View.OnClickListener {
        override fun onClick(v: View) {
            val activity = parent.editorActivity
            activity?.openStore(3, 2, true)
        }
    }

    /**
     * Rebuilds the list on every resume, so it reflects downloads and purchases made while the
     * fragment was in the background.
     */
    override fun onResume() {
        super.onResume()
        this@FragmentBgList.loadBgList()
    }

    /**
     * Shows a placeholder list at once and defers the real load to the pageChannel consumer in
     * monitorChannels.
     */
    private fun loadBgList() {
        this@FragmentBgList.resetItems()
        this@FragmentBgList.setupAdapter()
        this@FragmentBgList.launch {
            // On a conflated channel trySend does not suspend, and an unread value is replaced.
            // Several resumes before the consumer runs therefore cause a single fetch. The sent
            // value is never read.
            this@FragmentBgList.pageChannel.trySend(10)
        }
    }

    /**
     * Loads the background list with LoadBgListBlock.loadBackgrounds on the IO dispatcher.
     */
    private suspend fun getBgListDeferred(): Deferred<BackgroundResourcesList?> {
        return suspendFuncWrap(Dispatchers.IO, LoadBgListBlock.loadBackgrounds)
    }

    /**
     * Suspends until PurchaseStatusLiveData emits. On a started owner LiveData delivers its
     * current value right after observe, so the wait only lasts when no value was ever set. The
     * observer stores the value in iabResult and resumes the continuation with it.
     */
    private suspend fun waitIABResultAsync(owner: LifecycleOwner): Deferred<IabPurchaseState?> =
        suspendFuncWrap(Dispatchers.IO) { _: CoroutineContext, cont: Continuation<IabPurchaseState?> ->
            var observer: Observer<IabPurchaseState?>? = null
            observer = Observer {
                iabResult = it
                try {
                    // A second emission would resume the same continuation again, which throws, so
                    // the exception is swallowed.
                    cont.resume(iabResult)
                } catch (exception: Exception) {
                }
                // Removes the observer after its first delivery. This runs on the fragment's
                // main-thread context, since LiveData observers must be added and removed on the
                // main thread.
                launch(this@FragmentBgList.coroutineContext) {
                    if (observer != null) {
                        PurchaseStatusLiveData.getInstance().removeObserver(observer!!)
                    }
                }
            }
            // observe must be called on the main thread, so registration is launched in the
            // fragment's scope.
            launch(this@FragmentBgList.coroutineContext) {
                try {
                    PurchaseStatusLiveData.getInstance().observe(owner, observer!!)
                } catch (exception: Exception) {
                }
            }
        }

    private suspend fun fetchBgResourceListAsync() {
        // The list cached in the view model is reused. It is set to null after a download so the
        // next fetch reloads from the manager. A list fetched across a drop (openStore) is older
        // than the drop, so it is neither kept nor shown: the reload on resume replaces it.
        val drops = downloadViewModel?.drops
        val list: BackgroundResourcesList? = downloadViewModel?.background
            ?: getBgListDeferred().await()
        if (downloadViewModel?.drops != drops) return
        downloadViewModel?.background = list
        // Waits for a purchase state before building rows, so that lock icons are computed against
        // a known iabResult.
        iabResult = waitIABResultAsync(this).await()
        if (list != null) {
            // paidBgs is rebuilt from scratch on each fetch, so resources removed from the list
            // also leave the preview adapter.
            paidBgs.clear()
            for (info in list) {
                if (info.type == 2) {
                    paidBgs.add(info)
                }
            }
            populateList(list)
        }
    }

    /**
     * Maps each type 4 row's package name to its adapter position. With the list built by
     * populateList (none row at 0, image row at 1, separator at 2), the first resource gets
     * position 3. Other row types are skipped.
     */
    private fun buildPositionIndex() {
        items.forEachIndexed { index, it ->
            when (it.type) {
                4 -> positionByPackage[it.info!!.packageName] = index
                else -> index
            }
        }
    }

    /**
     * Installs a fresh adapter over the current items. It returns early without a context or a
     * RecyclerView, but the position index is rebuilt whenever there is a context.
     */
    private fun setupAdapter() {
        context ?: return

        buildPositionIndex()

        recyclerView ?: return
        adapter = BgAdapter(requireContext(), items)
        adapter!!.setListener(this)
        recyclerView!!.adapter = adapter
        // setupAdapter runs on every resume, so the spacing decoration is added only once to avoid
        // gaps that grow.
        if (recyclerView!!.itemDecorationCount == 0) {
            recyclerView!!.addItemDecoration(SpacingItemDecoration(requireContext()))
        }
    }

    /**
     * The same list instance is passed to every BgAdapter, so clearing and refilling it here
     * changes what the adapter shows.
     */
    private val items = ArrayList<BgListItem>()

    /**
     * Placeholder list shown while loading: optional none and image entries followed by one
     * loading row.
     */
    private fun resetItems() {
        items.clear()
        positionByPackage.clear()

        if (showNoneItem) {
            val item = BgListItem()
            item.type = 0
            items.add(item)
        }
        if (showImageItem) {
            val item = BgListItem();
            item.type = 1
            items.add(item)
        }

        // The loading row has no info, so tapping it reaches the default branch of onItemClick and
        // returns there.
        val loading = BgListItem()
        loading.type = 2
        items.add(loading)
    }

    private fun addDefaultItem() {
        val item = BgListItem()
        item.type = 0
        items.add(item)
    }

    private fun addImageItem() {
        val item = BgListItem()
        item.type = 1
        items.add(item)
    }

    /**
     * Conflated: only the latest page request is kept, so fetches never queue up.
     */
    private val pageChannel = Channel<Int>(Channel.CONFLATED)

    /**
     * Rendezvous channels: a sender waits until the matching loop in onCreate receives, so a
     * picker switch never stays queued.
     */
    val colorChannel = Channel<Int>(Channel.RENDEZVOUS)
    val pickerChannel = Channel<Int>(Channel.RENDEZVOUS)


    /**
     * Package name to adapter position. It is cleared together with items and filled by
     * buildPositionIndex.
     */
    private var positionByPackage = HashMap<String, Int>()

    /**
     * Replaces the placeholder with the real list. Unlike resetItems it always adds the none and
     * image entries, followed by the separator and resource rows from bindBgList. It needs the
     * RecyclerView to exist, because the new adapter is created from its context.
     */
    private fun populateList(list: BackgroundResourcesList?) {
        items.clear()
        positionByPackage.clear()

        addDefaultItem()
        addImageItem()
        bindBgList(list)
        buildPositionIndex()
        adapter = BgAdapter(recyclerView!!.context, items)
        adapter!!.setListener(this)
        recyclerView!!.adapter = adapter
    }

    /**
     * Returns before storing or adding anything if the fragment is detached. Otherwise it keeps
     * newList in bgList, which openDetailSub and findBgByPackage read, adds the separator and the
     * resource rows, and may open the sub panel for a requested package.
     */
    private fun bindBgList(newList: BackgroundResourcesList?) {
        if (!isAdded) {
            return
        }
        bgList = newList
        val separator = BgListItem()
        // Type 3 is drawn by FolderViewHolder as a folder thumbnail, and a tap on it opens the
        // color picker.
        separator.type = 3
        items.add(separator)

        var containsLocalStatus = false
        newList?.forEach { info ->
            if (containsLocalStatus == false && info.archieveState == 3) {
                containsLocalStatus = true
            }
            addBgItem(info)
            // Each type 2 resource is logged once per process. reportedIds is a comma-joined
            // string in the companion: after ids 7 and 9 it reads ",7,9", and ids found in it are
            // not logged again until resetReportedIds.
            if (info.type == 2 && !reportedIds.contains(info.id)) {
                reportedIds = reportedIds + "," + info.id
                MaterialLog.logSelect(
                    5, LockStateCode.getLockStateCode(
                        info
                    ), info
                )
            }
        }

        // A package named by Resources takes priority over pendingPackage. pendingPackage is only
        // cleared when it is used, so it waits for a later bind otherwise.
        if (!TextUtils.isEmpty(Resources.getDisplyStoreInfoName())) {
            selectPackage(Resources.getDisplyStoreInfoName())
        } else if (pendingPackage.isNotEmpty()) {
            selectPackage(pendingPackage)
            pendingPackage = ""
        }
    }

    /**
     * Opens the sub panel for a package unless that panel is already shown. An unknown name still
     * opens the panel, with no selection and index 0.
     */
    private fun selectPackage(name: String) {
        val activity = editorActivity
        activity ?: return
        if (activity.findFragment(FragmentBgListSub.TAG) != null) {
            return
        }
        this.openDetailSub(findBgByPackage(name))
    }

    /**
     * Package chosen through the preview dialog's use action. It is selected after the reload that
     * the action starts.
     */
    private var pendingPackage = ""

    /**
     * Handles a tap by row type. Nothing happens while the editor is busy or when the tapped
     * position has no item.
     */
    override fun onItemClick(v: View?, item: BgListItem?) {
        val activity = editorActivity
        activity ?: return
        if (activity.isBusy) return
        val item = item ?: return

        when (item.type) {
            // In text mode the none entry clears the selected watermark's background, or toggles
            // the selected text item's background.
            0 -> if (mode == MODE_TEXT) {
                val item = activity.photoView.getSelectedItem()
                item ?: return
                if (item is WaterMarkSocialItem) {
                    val social = item as WaterMarkSocialItem
                    social.clearBackground();
                } else if (item is TextItem) {
                    val text = item as TextItem
                    // If the text item has no background bitmap and a non-negative opacity, it
                    // counts as cleared, and a saved opacity is reapplied. Otherwise its opacity
                    // is saved and its stroke and bitmap are removed. For example, opacity 60 with
                    // a bitmap is saved and cleared; the next tap finds no bitmap and reapplies 60
                    // through setTextAlpha.
                    if (text.bgBitmap == null && text.opacity >= 0) {
                        if (textStateSaved) {
                            text.setTextAlpha(savedTextIndex)
                            text.refreshStyle()
                        }
                    } else {
                        savedTextIndex = text.opacity
                        text.resetStroke()
                        text.bgBitmap = null
                        textStateSaved = true
                    }
                }
                // Rebinds every row, because NoBgViewHolder's icon and label depend on the current
                // selection and no-background state.
                if (adapter != null) adapter!!.notifyDataSetChanged()
                activity.photoView.invalidate()
            } else {
                // In image mode the no-background state of ImageContainer decides the branch. When
                // it is off, backgroundId is first set to 1 and then applyNoBackground(false) is
                // applied.
                if (ImageContainer.getInstance().isNoBg) {
                    activity.currentEditor.applyNoBackground(true)
                } else {
                    ImageContainer.getInstance().backgroundId = 1
                    activity.currentEditor.applyNoBackground(false)
                }
                if (adapter != null) adapter!!.notifyDataSetChanged()
            }

            // Switches the editor to choosing an image as background, and closes the color picker
            // and sub panel so they do not cover the new mode.
            1 -> {
                activity.applyBgMode(mode == MODE_TEXT, mode)
                if (mode == MODE_IMAGE) {
                    ImageContainer.getInstance().isBgChooseImage = true
                }
                if (activity.findFragment("FragmentBgColor") != null) {
                    activity.removeFragment("FragmentBgColor")
                }
                if (activity.findFragment(FragmentBgListSub.TAG) != null) {
                    activity.removeFragment(FragmentBgListSub.TAG
                    )
                }
            }

            // Reached by tapping the type 3 separator row.
            3 -> {
                openColorPicker()
            }

            5 -> {
                activity.openStore(3, 2, true)
            }

            else -> {
                val info = item.info
                info ?: return
                checkAvailable(info)
                val activity = editorActivity
                activity ?: return
                if (activity.findFragment(FragmentBgListSub.TAG) != null) {
                    // When the sub panel is already shown, the resource is posted to it through
                    // the shared stateChannel instead of opening a second panel.
                    releaseModel?.stateChannel?.trySend(
                        BgItem.BgInfoItem(
                            -1,
                            item.info!!
                        )
                    )
                } else {
                    this@FragmentBgList.openDetailSub(info)
                }

            }
        }
    }

    /**
     * Returns the selected TextItem. It returns null without an EditorActivity, while busy,
     * without a photo view, or when a different kind of item is selected.
     */
    private fun getSelectedTextItem(): TextItem? {
        val activity = editorActivity
        activity ?: return null
        if (activity.isBusy) {
            return null
        }
        if (activity.photoView == null) {
            return null
        }
        var selectedItem: BaseItem? = activity.photoView.getSelectedItem()
        if (selectedItem != null && selectedItem is TextItem) {
            return selectedItem as TextItem
        }
        return null
    }

    /**
     * Shows ColorMainFragment in the popup container only if it is not already shown. The fragment
     * gets the shared radius channel, the current text item's radius and the mode, and
     * colorChannel so it can open the full picker.
     */
    fun openColorPicker() {
        val activity = editorActivity
        activity ?: return
        if (activity.isBusy) {
            return
        }
        if (activity.findFragment("FragmentBgColor") == null) {
            activity.setPanelVisible(true)
            val fragment = ColorMainFragment()
            fragment.showBgRadiusAdjust = mode == MODE_TEXT
            // Radius changes go through MembershipPrefs.radiusChannel, the same channel the sub
            // panel gets in openDetailSub.
            fragment.radiusChannel = MembershipPrefs.radiusChannel

            getSelectedTextItem()?.let {
                fragment.radiusPercent = it.bgRadius
            }
            fragment.setBgType(mode)
            fragment.colorChannel = colorChannel
            // The full-color option follows the editor's color absorption feature flag.
            fragment.setFullColorEnabled(activity.getFeatureConfig().isColorAbsorptionEnabled())
            activity.showFragment(
                R.id.fragment_popup2,
                fragment,
                "FragmentBgColor"
            )
        }
    }

    /**
     * Opposite guard to openColorPicker: only when the color picker is shown, it is replaced with
     * a fresh one, so a changed mode or text radius is picked up.
     */
    fun refreshColorPicker() {
        val activity = editorActivity
        activity ?: return
        if (activity.isBusy) {
            return
        }
        if (activity.findFragment("FragmentBgColor") != null) {
            activity.setPanelVisible(true)
            val fragment = ColorMainFragment()
            fragment.showBgRadiusAdjust = mode == MODE_TEXT
            fragment.radiusChannel = MembershipPrefs.radiusChannel

            getSelectedTextItem()?.let {
                fragment.radiusPercent = it.bgRadius
            }
            fragment.setBgType(mode)
            fragment.colorChannel = colorChannel
            fragment.setFullColorEnabled(activity.getFeatureConfig().isColorAbsorptionEnabled())
            activity.showFragment(
                R.id.fragment_popup2,
                fragment,
                "FragmentBgColor"
            )
        }
    }

    /**
     * Dismisses the preview dialog only while the activity is alive and the dialog visible. Any
     * exception from dismissing is swallowed.
     */
    private fun hidePreview(fragment: DetailPreviewDlgFragment?) {
        try {
            editorActivity ?: return
            if (editorActivity!!.isFinishing) {
                return
            }
            fragment?.let {
                if (it.isVisible) {
                    fragment.dismiss()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Decides whether a resource can be used directly. The packages bg_p1 and bg_p2 and resources
     * already in the manager's downloaded list return true. Otherwise a resource that is not
     * downloaded returns false with a no-network dialog when offline. In all other cases a
     * DetailPreviewDlgFragment is shown and false is returned.
     */
    private fun checkAvailable(info: BackgroundResourcesInfo): Boolean {
        if ("bg_p1" == info.packageName || "bg_p2" == info.packageName) {
            return true
        }
        if (isInDownloadList(info)
        ) {
            return true
        } else {
            // archieveState 2 is the value onDownloaded stores, so a resource in that state skips
            // the network check.
            if (info.archieveState != 2 && !NetworkUtils.isNetworkConnected(
                    activity
                )
            ) {
                NetworkUtils.showNoNetworkDialog(activity)
                return false
            }
            // The preview dialog's store adapter lists the paid backgrounds from the last fetch.
            val adapter = BaseStoreAdapter<BackgroundResourcesInfo>(context)
            adapter.items = paidBgs

            // Declared before creation so that the callbacks can reach the dialog instance they
            // belong to.
            var dialog: DetailPreviewDlgFragment? = null
            dialog = DetailPreviewDlgFragment.newInstance(
                info,
                LockStateCode.getLockStateCode(info), 3, adapter, rewardedAdLoader,
                object : BaseDetailDialog.SelectListener<BaseResourcesInfo> {
                    // Use action from the preview. A downloaded resource closes the preview. Any
                    // sub panel or color picker is removed, and the list is reloaded with the
                    // package marked for selection by bindBgList.
                    override fun onUse(info: BaseResourcesInfo?) {
                        AppLog.verbose("onDownloadedBtnClicked")
                        info ?: return
                        if (info is BackgroundResourcesInfo && this@FragmentBgList.isInDownloadList(info)) {
                            hidePreview(dialog)
                        }
                        val activity = editorActivity
                        if (activity != null) {
                            if (activity.findFragment(FragmentBgListSub.TAG) != null) {
                                activity.removeFragment(FragmentBgListSub.TAG)
                            }
                            if (activity.findFragment("FragmentBgColor") != null) {
                                activity.removeFragment("FragmentBgColor")
                            }
                        }
                        pendingPackage = info.packageName
                        this@FragmentBgList.loadBgList()
                    }

                    // Records a finished download. The archive path becomes the resource's state-2
                    // archive info, and the lock state becomes 4 for free material and 5
                    // otherwise. The resource is then added to the manager. It does nothing
                    // without a path or once the fragment is detached.
                    override fun onDownloaded(
                        baseResourcesInfo: BaseResourcesInfo,
                        archive_file_path: String?
                    ) {
                        archive_file_path ?: return
                        if (!isAdded) {
                            return
                        }
                        if (baseResourcesInfo is BackgroundResourcesInfo) {
                            Resources.archiveStatus = 2
                            baseResourcesInfo.setArchiveInfo(
                                2,
                                archive_file_path
                            )
                            // The lock state is set on the previewed info passed to
                            // checkAvailable, not on the callback argument.
                            if (BaseResourcesInfo.isFreeMaterial(info)) {
                                info.lockState = 4
                            } else {
                                info.lockState = 5
                            }
                            BackgroundResourcesManager.getInstance().addResource(baseResourcesInfo)
                            // Dropping the cached list makes the next fetchBgResourceListAsync
                            // load from the manager again and include the new resource.
                            downloadViewModel!!.background = null
                        }
                    }
                })
            DialogUtils.showDialog(childFragmentManager, dialog, DetailPreviewDlgFragment.TAG)
            MaterialLog.logResource(
                5,
                LockStateCode.getLockStateCode(info),
                info
            )
            return false
        }
    }

    /**
     * Membership in the manager's cached list relies on BackgroundResourcesInfo equality. A null
     * cache means not downloaded.
     */
    private fun isInDownloadList(info: BackgroundResourcesInfo): Boolean {
        val bgList = BackgroundResourcesManager.getInstance().cachedList
        return bgList != null && bgList.contains(info)
    }

    /**
     * Shows the FragmentBgListSub panel over a copy of bgList, with the index of the selected
     * package (0 if it is absent or null), the current options, the radius channel and the
     * selected text item's radius.
     */
    private fun openDetailSub(selectedInfo: BackgroundResourcesInfo?) {
        val detailSub = FragmentBgListSub()
        if (selectedInfo != null) {
            // Resource ids are numeric strings here: id "7" sets pattenIndex to 8. A non-numeric
            // id throws NumberFormatException.
            ImageContainer.getInstance().pattenIndex = selectedInfo.id.toInt() + 1
        }
        detailSub.setSelectedInfo(selectedInfo)
        val infos = ArrayList<BackgroundResourcesInfo>()
        var selectedIndex = 0
        bgList?.let { it ->
            it.forEachIndexed { i, item ->
                infos.add(item)
                if (selectedInfo != null && selectedInfo.packageName == item.packageName) {
                    selectedIndex = i
                }
            }
        }

        detailSub.setData(infos, selectedIndex, selectedInfo?.packageName)
        detailSub.setOptions(showNoneItem, showPickerEntry, showImageItem, mode)
        detailSub.radiusChannel = MembershipPrefs.radiusChannel

        getSelectedTextItem()?.let {
            detailSub.radiusPercent = it.bgRadius
        }
        editorActivity?.showFragment(
            R.id.fragment_popup2,
            detailSub,
            FragmentBgListSub.TAG
        )
    }

    /**
     * Case-insensitive package match. If several resources match, the last one wins, and null is
     * returned when bgList is unset.
     */
    private fun findBgByPackage(name: String): BackgroundResourcesInfo? {
        var target: BackgroundResourcesInfo? = null
        bgList?.forEach {
            if (name.equals(it.packageName, ignoreCase = true)) {
                target = it
            }
        }
        return target
    }

    /**
     * Result code 10001 is passed on to the preview dialog. That dialog is shown through
     * childFragmentManager, so it is looked up there by tag.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10001 -> {
                val fragment =
                    this.childFragmentManager.findFragmentByTag(DetailPreviewDlgFragment.TAG) as DetailPreviewDlgFragment?
                fragment?.onActivityResult(requestCode, resultCode, data)
            }

            else -> {
            }
        }
    }

    /**
     * Saves BgCountStore and cancels job, which ends every channel loop and pending fetch started
     * by this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        BgCountStore.saveCounts()
        job.cancel()
    }

    /**
     * Chooses the corner badge of a resource that is not available. Premium users see the premium
     * icon only where needToShowCrownIcon asks for it. Others see it for IAP resources in lock
     * state 5, and for lock state 3 when not purchasable. Every other case shows the download
     * icon.
     */
    private fun bindLockIcon(info: BackgroundResourcesInfo, available: Boolean, tag: ImageView) {
        if (IabUtils.isPremiumUser()) {
            if (BaseResourcesInfo.needToShowCrownIcon(info)) {
                setPremiumIcon(
                    info,
                    tag
                )
            } else {
                tag.setImageDrawable(resources.getDrawable(R.drawable.icon_download_s))
                tag.visibility = View.VISIBLE
            }
        } else if (info.lockState == 5 && ResourceLockUtils.isIapResource(info)) {
            setPremiumIcon(
                info,
                tag
            )
        } else if (info.lockState == 3 && !available) {
            setPremiumIcon(
                info,
                tag
            )
        } else {
            tag.setImageDrawable(resources.getDrawable(R.drawable.icon_download_s))
            tag.visibility = View.VISIBLE
        }
    }

    private fun setPremiumIcon(
        info: BackgroundResourcesInfo,
        tag: ImageView
    ) {
        tag.setImageDrawable(resources.getDrawable(R.drawable.icon_premium))
        tag.visibility = View.VISIBLE
    }

    /**
     * Replaces ColorMainFragment with the full color picker in this fragment's own
     * colorPickerContainer. Requires editorActivity to be set; commitAllowingStateLoss lets the
     * swap happen even after state was saved.
     */
    fun openFullColorPicker() {
        val activity = editorActivity!!
        if (activity.isBusy) {
            return
        }
        if (activity.findFragment("FragmentBgColor") != null) {
            activity.removeFragment("FragmentBgColor")
        }
        val fullColorPickerFragment = FullColorPickerWithActionFragment.factory.create(0)
        // The full picker gets pickerChannel, so its sends reopen ColorMainFragment through the
        // loop in onCreate.
        fullColorPickerFragment.colorChannel = pickerChannel;
        fullColorPickerFragment.colorChanged = true;
        childFragmentManager.beginTransaction()
            .replace(R.id.colorPickerContainer, fullColorPickerFragment)
            .commitAllowingStateLoss()
    }

    /**
     * Adds a 4dp right gap after each row, but only while the RecyclerView shows a BgAdapter.
     */
    class SpacingItemDecoration(private val appContext: Context) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            if (parent.adapter is BgAdapter) {
                // Add custom spacing for BgAdapter items
                outRect.set(0, 0, dpToPx(4), 0)
            }
        }
    }

    /**
     * Bridge from a view holder tap to the adapter, carrying the holder's adapter position.
     */
    interface OnViewClickListener {
        fun onViewClick(view: View, position: Int)
    }

    /**
     * Adapter over the fragment's shared items list. Each BgListItem type maps to a view type and
     * holder, and selectedPosition drives the gridselected marker.
     */
    private inner class BgAdapter internal constructor(
        context: Context,
        items: ArrayList<BgListItem>?
    ) :
        RecyclerView.Adapter<BgAdapter.BaseViewHolder>(), OnViewClickListener {
        private val items: ArrayList<BgListItem>?
        private var listener: BgItemClickListener? = null
        private val inflater: LayoutInflater

        /**
         * -1 means no row is selected.
         */
        var selectedPosition = -1

        init {
            inflater = LayoutInflater.from(context)
            this.items = items
        }

        /**
         * Types 0 and 1 share the icon and title layout, and types 3 and 4 share the thumbnail
         * layout. An unknown type gets an empty View.
         */
        private fun createItemView(viewType: Int, root: ViewGroup): View {
            when (viewType) {
                0 -> return inflater.inflate(
                    R.layout.bg_item_icon_text,
                    root,
                    false
                )

                1 -> return inflater.inflate(
                    R.layout.bg_item_icon_text,
                    root,
                    false
                )

                2 -> return inflater.inflate(
                    R.layout.loading_wheel_item,
                    root,
                    false
                )

                3 -> return inflater.inflate(
                    R.layout.thumbnail_bg_list_item,
                    root,
                    false
                )

                4 -> return inflater.inflate(
                    R.layout.thumbnail_bg_list_item,
                    root,
                    false
                )

                else ->
                    return View(context)
            }
        }

        /**
         * The item's type is used directly as the view type, so the values 0 to 4 must match
         * createItemView and onCreateViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return if (items != null) {
                val item = items[position]
                item.type
            } else {
                0
            }
        }

        /**
         * Types 4 and unknown both get BgViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            when (viewType) {
                0 -> return NoBgViewHolder(
                    createItemView(
                        viewType,
                        parent
                    )
                )

                1 -> return ImageViewHolder(
                    createItemView(
                        viewType,
                        parent
                    )
                )

                2 -> return LoadingViewHolder(
                    createItemView(
                        viewType,
                        parent
                    )
                )

                3 -> return FolderViewHolder(
                    createItemView(
                        viewType,
                        parent
                    )
                )

                4 -> return BgViewHolder(createItemView(viewType, parent))
                else -> return BgViewHolder(createItemView(viewType, parent))
            }
        }

        /**
         * The click listener is set again on every bind, because holders are reused across
         * positions.
         */
        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            holder.setClickListener(this)
            holder.bind(position, items!![position], this.selectedPosition)
        }

        override fun getItemCount(): Int {
            return if (this.items == null) 0 else this.items.size
        }

        fun setListener(listener: BgItemClickListener) {
            this.listener = listener
        }


        /**
         * Moves the selection to the tapped position before calling the fragment's onItemClick,
         * and redraws both the old and the new row.
         */
        override fun onViewClick(view: View, position: Int) {
            if (this.listener != null) {
                if (selectedPosition >= 0) {
                    notifyItemChanged(selectedPosition)
                }
                selectedPosition = position
                listener!!.onItemClick(view, getItem(position))
                if (selectedPosition >= 0) {
                    notifyItemChanged(selectedPosition)
                }
            }
        }

        /**
         * Returns null for out-of-range positions such as -1, the adapter position of a holder
         * that is being removed. onItemClick ignores a null item.
         */
        fun getItem(position: Int): BgListItem? {
            return if (items == null || items.size == 0 || position < 0 || position >= items.size) null else items[position]
        }

        /**
         * Every holder listens for taps on its whole row, and some also on an inner view. All taps
         * report the current adapterPosition.
         */
        abstract inner class BaseViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            private var clickListener: OnViewClickListener? = null

            fun setClickListener(listener: OnViewClickListener) {
                this.clickListener = listener
            }

            abstract fun bind(position: Int, item: BgListItem, selectedPos: Int)

            /**
             * Uses adapterPosition rather than the view's tag, so the reported position follows
             * changes to the list.
             */
            override fun onClick(view: View) {
                clickListener?.onViewClick(view, adapterPosition)
            }

            init {
                itemView.setOnClickListener(this)
            }
        }

        /**
         * Binds the none entry. Its icon and label show "off" in text mode when a text or
         * watermark item is selected. In image mode they show the restore text when no background
         * is set and Resources.bgSource is not 6, and "off" otherwise.
         */
        private inner class NoBgViewHolder(itemView: View) : BaseViewHolder(itemView) {
            override fun bind(position: Int, item: BgListItem, selectedPos: Int) {
                itemView.layoutParams = RecyclerView.LayoutParams(thumbSize, thumbSize)
                val icon = itemView.findViewById<TextView>(R.id.bgThumbIcon)
                val title = itemView.findViewById<TextView>(R.id.bgThumbTitle)
                if (mode == MODE_TEXT) {
                    val activity = editorActivity!!
                    val selectedItem = activity.photoView.getSelectedItem()
                    if (selectedItem != null && (selectedItem is TextItem || selectedItem is WaterMarkSocialItem)) {
                        icon.setText(R.string.iconfont_vid_background_off)
                        title.setText(R.string.none_frame_text)
                    }
                } else if (ImageContainer.getInstance().isNoBg && Resources.bgSource != 6) {
                    icon.setText(R.string.iconfont_icon_background)
                    title.setText(R.string.zoom_r)
                } else {
                    icon.setText(R.string.iconfont_vid_background_off)
                    title.setText(R.string.none_frame_text)
                }
                icon.tag = -1
                icon.setOnClickListener(this)
            }
        }

        /**
         * Binds the fixed entry for using an image as background.
         */
        private inner class ImageViewHolder(itemView: View) : BaseViewHolder(itemView) {
            override fun bind(position: Int, item: BgListItem, selectedPos: Int) {
                itemView.layoutParams = FrameLayout.LayoutParams(thumbSize, thumbSize)
                val icon = itemView.findViewById<TextView>(R.id.bgThumbIcon)
                val title = itemView.findViewById<TextView>(R.id.bgThumbTitle)
                icon.setText(R.string.iconfont_vid_popmenu_image)
                title.setText(R.string.bgimage)
                icon.tag = -2
                icon.setOnClickListener(this)
            }
        }

        /**
         * Centres the progress bar at 60% of the row height, with a 6dp left padding. At thumbSize
         * 150px and density 3 the bar is 90px tall and padded 18px.
         */
        private inner class LoadingViewHolder(itemView: View) : BaseViewHolder(itemView) {
            override fun bind(position: Int, item: BgListItem, selectedPos: Int) {
                itemView.layoutParams = RecyclerView.LayoutParams(thumbSize, thumbSize)

                val progress = itemView.findViewById<ProgressBar>(R.id.loading_progress);
                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    (thumbSize * 0.6f).toInt()
                )
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                progress.layoutParams = lp;

                val paddingLeft = (resources.displayMetrics.density * 6).toInt()
                progress.setPadding(paddingLeft, 0, 0, 0)
            }
        }

        /**
         * Binds the separator row as a folder thumbnail with the shared selection marker.
         */
        private inner class FolderViewHolder(itemView: View) : BaseViewHolder(itemView) {
            override fun bind(position: Int, item: BgListItem, selectedPos: Int) {
                itemView.layoutParams = FrameLayout.LayoutParams(thumbSize, thumbSize)
                val selected = itemView.findViewById<View>(R.id.gridselected)
                if (position == selectedPos) {
                    selected.visibility = View.VISIBLE
                } else {
                    selected.visibility = View.GONE
                }
                val image = itemView.findViewById<ImageView>(R.id.bgthumb)
                image.setImageResource(R.drawable.folder_s0)
                image.tag = -3
                image.setOnClickListener(this)
            }
        }

        /**
         * Binds a resource thumbnail. The packages bg_p1 and bg_p2 show bundled drawables and
         * never get a badge. Other resources load their logoUrl through Glide, which skips the
         * memory cache and keeps the source data on disk. A badge appears unless the resource is
         * available.
         */
        private inner class BgViewHolder(itemView: View) : BaseViewHolder(itemView) {
            override fun bind(position: Int, item: BgListItem, selectedPos: Int) {
                val info = item.info
                info!!
                itemView.layoutParams = FrameLayout.LayoutParams(thumbSize, thumbSize)
                val thumb = itemView.findViewById<ImageView>(R.id.bgthumb)
                thumb.setImageResource(R.drawable.folder_s3)
                val tag = itemView.findViewById<ImageView>(R.id.bgthumb_state)
                val selected = itemView.findViewById<View>(R.id.gridselected)
                if (position == selectedPos) {
                    selected.visibility = View.VISIBLE
                } else {
                    selected.visibility = View.GONE
                }
                // If the background load in onCreate has not finished, the manager's cached list
                // is read directly, without the archive check.
                if (bgInfos == null) {
                    bgInfos = BackgroundResourcesManager.getInstance().cachedList
                }
                if (info.packageName == "bg_p1") {
                    Glide.with(TheApplication.getAppContext())
                        .load(R.drawable.folder_s3)
                        .placeholder(ImageLoadOptions.placeholder())
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(thumb)
                } else if (info.packageName == "bg_p2") {
                    Glide.with(TheApplication.getAppContext())
                        .load(R.drawable.folder_s2)
                        .placeholder(ImageLoadOptions.placeholder())
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(thumb)
                } else {
                    Glide.with(TheApplication.getAppContext())
                        .load(info.logoUrl)
                        .placeholder(ImageLoadOptions.placeholder())
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(thumb)
                }
                thumb.tag = position
                thumb.setOnClickListener(this)
                val premiumService = PremiumService.getIns()
                val payInfo = premiumService.premiumPayInfo
                // Available starts as being in the downloaded list by id. An IAP resource loses it
                // when it is not accessible for the current purchase state and payment is
                // required, or when ResourceDownloadChecker still reports it downloadable.
                var available = bgInfos?.any {
                    TextUtils.equals(it.id, info.id)
                } == true
                var iabAccessible = false
                if (info.packageName != "bg_p1" && info.packageName != "bg_p2") {
                    // Paid resources stay locked unless accessible for the current purchase state
                    if (ResourceLockUtils.isIapResource(info)) {
                        iabAccessible = ResourceLockUtils.isAccessible(
                            info,
                            iabResult,
                            payInfo
                        )
                        if (!iabAccessible && payInfo.isPayRequired) {
                            available = false
                        }
                        if (ResourceDownloadChecker.isDownloadable(info)) {
                            available = false
                        }
                    }
                    // Available rows hide the badge with INVISIBLE, so the row layout does not
                    // shift.
                    if (available) {
                        tag.visibility = View.INVISIBLE
                    } else {
                        bindLockIcon(info, iabAccessible, tag)
                    }
                } else {
                    tag.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Constants and state shared by all instances.
     */
    companion object {
        const val TAG = "FragmentBgList"
        /**
         * Comma-joined ids of type 2 resources already logged by bindBgList. It is kept for the
         * whole process, until resetReportedIds clears it.
         */
        var reportedIds = ""
            @JvmStatic get

        @JvmStatic
        fun resetReportedIds() {
            reportedIds = ""
        }

        /**
         * Values for mode: MODE_IMAGE edits the image background, MODE_TEXT edits the selected
         * text or watermark item.
         */
        const val MODE_IMAGE = 0
        const val MODE_TEXT = 1
    }
}
