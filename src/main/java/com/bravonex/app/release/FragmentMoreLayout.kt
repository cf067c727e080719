/*
 * Shows a grid of more layouts for the editor and turns a tap on one into a load request for the
 * editor. The adapter pushes tapped items into a conflated channel, and a coroutine in
 * receiveEvent takes them one at a time. Each tap then goes to a free local load, a lock check
 * with a subscription dialog, or a material download. Download progress comes back through the
 * view model's LiveData and is matched to items by session id. The activity-scoped view models
 * must be fetched in onAttach before onCreate registers the observers, and the views must be bound
 * before onActivityCreated loads the list.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.common.AppChannelUtils
import com.bravonex.app.common.AppConfig
import com.bravonex.app.common.GridItemRepository
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.app.iab.IabPurchaseState
import com.bravonex.app.iab.PremiumService
import com.bravonex.app.release.callback.ConditionCheck
import com.bravonex.app.release.callback.ResultCallback
import com.bravonex.app.release.layoutstate.LayoutEventViewModel
import com.bravonex.app.release.layoutstate.event.LayoutEvent
import com.bravonex.app.release.model.LayoutItem
import com.bravonex.app.release.model.LayoutStyle
import com.bravonex.app.release.model.MoreLayoutViewModel
import com.bravonex.app.release.model.MoreLayoutViewModel.DownloadState
import com.bravonex.app.resources.layout.LayoutResourceManager
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.iab.IabStateHolder
import com.bravonex.baselib.prefs.LayoutIdStore
import com.bravonex.baselib.resources.PackGridResourceInfo
import com.bravonex.baselib.resources.ResourceLockUtils
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope on the main dispatcher, tied to systemJob, so every launch here runs
 * on the UI thread and stops when the fragment is destroyed.
 */
class FragmentMoreLayout : Fragment(), ConditionCheck, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = systemCoroutineScope

    /**
     * Cancelled in onDestroy, which ends the receiveEvent loop and any unfinished loadLayoutInfo
     * coroutine.
     */
    private val systemJob = Job()
    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread,
     * instead of posting it for later.
     */
    private  val systemCoroutineScope = Dispatchers.Main.immediate + systemJob


    ////////////////////// Download ViewModel
    private var viewModel : MoreLayoutViewModel? = null
    /**
     * Only the latest tap is kept if several arrive before receiveEvent takes one, so rapid taps
     * collapse into one action.
     */
    private val actions = Channel<LayoutItem>(Channel.CONFLATED)
    /**
     * Null until IabStateHolder first emits; it is passed as-is to the lock checks.
     */
    private var payState : IabPurchaseState? = null

    /**
     * Replaced from the IMAGE_COUNT argument in onAttach; when arguments exist but lack the key,
     * getInt gives 0.
     */
    private  var imageCount: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        observePremium()
        observeDownloads()
    }

    /**
     * Runs before onCreate, so viewModel is set when observeDownloads reads it; if the host is not
     * a FragmentActivity, both view models stay null and no download observer is registered.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        context?.let { ctx ->
            if (ctx is FragmentActivity) {
                viewModel = ViewModelProviders.of(ctx).get(MoreLayoutViewModel::class.java)
                eventStore = ViewModelProviders.of(ctx).get(LayoutEventViewModel::class.java)
            }
        }
        // The listener is set only when the host activity implements ResultCallback.
        context?.let { ctx ->
            if (ctx is ResultCallback) {
                listener = ctx as ResultCallback
            }
        }

        arguments?.let { args ->
            imageCount = args.getInt("IMAGE_COUNT")
        }
    }

    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    private var listener : com.bravonex.app.release.callback.ResultCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val result = inflater.inflate(R.layout.fragment_more_layout, container, false)

        bindViews(result)

        return result
    }

    /**
     * Needs progressBar, which onCreateView bound earlier in the lifecycle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadLayoutInfo( imageCount)

        // receiveEvent suspends on the channel for the fragment's whole life, until systemJob is
        // cancelled.
        launch {
            receiveEvent()
        }
    }

    /**
     * While started, the host holds this fragment as a ConditionCheck and can call check() to
     * close it; onStop clears it with null.
     */
    override fun onStart() {
        super.onStart()
        listener?.onResult(this)
    }

    override fun onStop() {
        super.onStop()
        listener?.onResult(null)
    }




    /**
     * Builds a four-column grid with an empty placeholder adapter; populateLayouts swaps in the
     * real list later.
     */
    fun bindViews( rootView: View) {
        recyclerView = rootView.findViewById(R.id.layouts)

        recyclerView.addItemDecoration(SpacingDecoration(context!!))


        recyclerView.setHasFixedSize(true)
        
        //add data
        val gridManager = GridLayoutManager( activity,  4)
        adapter = MoreLayoutAdapter(arrayListOf(), actions)
        recyclerView!!.adapter = adapter
        // Header rows take the full span count; for example, a header at position 0 fills all 4
        // columns and the items below sit four to a row.
        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if(adapter.isHeader(position)) return  gridManager!!.spanCount;
                return 1
            }
        }

        recyclerView.layoutManager = gridManager

        // Cancel shows the EditorActivity toolbar again before removing this fragment.
        rootView.findViewById<View>(R.id.cancel).setOnClickListener {
            var activity = getActivity()
            if (activity is EditorActivity) {
                val mainToolbar : View? = activity.mainToolbar
                mainToolbar?.visibility = View.VISIBLE
            }
            dismissFragment()
        }

        progressBar = rootView.findViewById(R.id.progress_bar)
    }

    /**
     * Tells listeners that the chosen layout package changed, keyed by layout id or product id.
     */
    private fun sendActionEvent(key : String) {
        eventStore?.postCancel(LayoutEvent.LayoutPackageChanged(key))
    }

    ////////////////////// 请求订阅：
    private var eventStore : LayoutEventViewModel? = null

    /**
     * Bound to this fragment's lifecycle, so updates stop once it is destroyed.
     */
    private fun observePremium() {
        IabStateHolder.getState().observe(this, Observer {
            payState = it
        })
    }

    /**
     * For a shape-pack item: a locked paid layout opens the subscription dialog; anything else
     * loads at once and closes the fragment.
     */
    private fun purchaseGridItem(item : LayoutItem.ImageItem) {

        val manager = PremiumService.getIns()
        val premiumPayInfo = manager.premiumPayInfo

        var gridItemInfo = item.gridItemInfo
        gridItemInfo?.let { info ->
            val layoutApi = PackGridResourceInfo(GridItemRepository.resolve(info))

            // Paid layouts are flagged unlocked in the repository before the access check runs,
            // whether or not it passes.
            if (ResourceLockUtils.isPaidValueType(info.valueType)) {
                GridItemRepository.setUnlocked(info.layoutId, true)
            }

            // Returns early so that nothing is loaded until the dialog's success callback runs the
            // flow again.
            if (ResourceLockUtils.isPaidValueType(info.valueType) && !ResourceLockUtils.isAccessible(
                            layoutApi,
                            payState,
                               premiumPayInfo)) {
                showSubscribeDialog(layoutApi.layoutId, item)
                return
            }

            eventStore?.postLoad(LayoutEvent.LoadLocalLayout(info.layoutId, false, imageCount, true))
            sendActionEvent(info.layoutId)

            dismissFragment()
        }
    }

    /**
     * For a custom-shape item: checks the subscription lock, then loads the material if it is on
     * disk or starts a download.
     */
    private fun purchaseMaterialItem(item : LayoutItem.ImageItem) {

        val manager = PremiumService.getIns()
        val premiumPayInfo = manager.premiumPayInfo

        val materialInfo = item.materialInfo
        // Records whether the material is a subscription resource as its unlocked flag.
        materialInfo?.let { material ->
            GridItemRepository.setUnlocked(material.product_id, ResourceLockUtils.isSubscriptionResource(material))

            if (ResourceLockUtils.isSubscriptionResource(material) && !ResourceLockUtils.isAccessible(material, payState, premiumPayInfo)) {
                showSubscribeDialog("diy_" + material.id, item)
                return
            }

            // 判断是否该图片已经被下载
            if(LayoutResourceManager.getSharedInstance().isIdDownloaded(material.numericId)) {
                // When the material is already downloaded, it loads at once; otherwise the load
                // waits for DownloadCompleted in observeDownloads.
                eventStore?.postLoad(LayoutEvent.LoadCustomLayout(material, imageCount, true))
                sendActionEvent(material.product_id)

                dismissFragment()
            } else {
                startDownload(item)
            }
        }
    }

    /**
     * Runs on the main thread, so each handler here can touch views and the pending maps directly.
     */
    internal suspend fun receiveEvent() {
        for (item in actions) {

            if (item is LayoutItem.ImageItem) {
                if (item.getPackValue() == com.bravonex.app.grids.GridType.PACK_CUSTOM_SHAPE.value) {
                    AppLog.verbose("layout-id receiveEvent PACK_CUSTOM_SHAPE")
                    // Custom-shape taps are dropped while any download is pending, which keeps at
                    // most one material download active.
                    if (pendingBySession.size == 0) {
                        purchaseMaterialItem(item)
                    }
                }  else if (item.getPackValue() == com.bravonex.app.grids.GridType.PACK_SHAPE.value) {
                    AppLog.verbose("layout-id receiveEvent PACK_SHAPE")

                    purchaseGridItem(item)
                } else {
                    // Other pack types load straight away as local layouts, with no lock check.
                    item.gridItemInfo?.let {
                        eventStore?.postLoad(LayoutEvent.LoadLocalLayout(it.layoutId, false, imageCount, true))
                        sendActionEvent(it.layoutId)

                        dismissFragment()
                    }
                }
            }
        }
    }

    ///// download Ui
    private fun showErrorDialog(errorCode: Int) {
        // The dialog is shown only when the context is an Activity that is not finishing.
        context?.also { ctx ->
            if (ctx is Activity && ctx.isFinishing.not()) {
                // 122 is the no-network error code
                AlertDialog.Builder(ctx)
                        .setMessage(if (errorCode == 122) R.string.intl_pg_error_no_internet else R.string.resultpage_server_error)
                        .setPositiveButton(R.string.intl_pg_ok) { dialog, _ -> dialog.dismiss() }
                        .show()
            }
        }
    }

    /**
     * Reassigned by populateLayouts; observeDownloads always notifies whichever instance is
     * current.
     */
    private var adapter = MoreLayoutAdapter(arrayListOf(), actions)

    /**
     * Maps a download session id to its item, so download states can be matched back to the tapped
     * item.
     */
    private val pendingBySession = hashMapOf<String, LayoutItem.ImageItem>()
    /**
     * Keyed by product id, so the same material cannot start a second download while one is
     * pending.
     */
    private val pendingByProductId = hashMapOf<String, LayoutItem.ImageItem>()
    private val stateFlags = mutableMapOf<String, Boolean>()

    /**
     * Shows the no-network dialog and stops when offline; otherwise it starts a download under a
     * fresh random session id.
     */
    private fun startDownload(item: LayoutItem.ImageItem?) {

        if (!NetworkUtils.isNetworkAvailable(TheApplication.getAppContext())) {
            showErrorDialog(122)
            return
        }
        item?.materialInfo?.let { materialInfo  ->
            var session = UUID.randomUUID().toString()

            val manager = PremiumService.getIns()
            val premiumPayInfo = manager.premiumPayInfo
            // A download starts only for a non-subscription material, or when the user holds a
            // valid subscription.
            if (!ResourceLockUtils.isSubscriptionResource(materialInfo) || (premiumPayInfo.hasSubscription() && premiumPayInfo.isValid)) { 
                // Both maps get the item before the request, so the first state update can already
                // find it by session.
                if(pendingBySession.size == 0 && !pendingByProductId.containsKey((materialInfo.product_id))) {
                    pendingBySession[session] = item
                    pendingByProductId[materialInfo.product_id] = item

                    viewModel?.startDownloadMaterialPackage(materialInfo.getMaterialType(), PremiumService.getIns().currentPurchase, materialInfo, materialInfo.archivesUrl, session)
                }
            }
        }
    }

    /**
     * Completion removes the item from both maps, loads the material and closes the fragment;
     * failure removes it and shows an error; start and progress only mark the item loading.
     */
    private fun  observeDownloads() {
        val data = viewModel?.getDownloadStateLiveData()
        data?.observe(this, Observer<DownloadState> {
            it?.let { downloadState ->
                val pendingItem = pendingBySession[downloadState.session]

                // States whose session is not in pendingBySession give a null pendingItem and only
                // log.
                if (downloadState is DownloadState.DownloadCompleted) {
                    pendingBySession.remove(downloadState.session)
                    AppLog.verbose("download " + downloadState.session + " success")

                    pendingItem?.let { item ->
                        item.materialInfo?.let { info ->
                            pendingByProductId.remove(info.product_id)

                            eventStore?.postLoad(LayoutEvent.LoadCustomLayout(info, imageCount, true))
                            sendActionEvent(info.product_id)
                            dismissFragment()
                        }
                        item.loading = false
                    }
                } else if (downloadState is DownloadState.DownloadFailed) {
                    pendingBySession.remove(downloadState.session)

                    pendingItem?.let { item ->
                        item.loading = false
                        item.materialInfo?.let { info ->
                            pendingByProductId.remove(info.product_id)
                        }
                        showErrorDialog(downloadState.errorCode)
                    }

                    AppLog.verbose("download " + downloadState.session + " fail, " + downloadState.errorCode)
                } else if (downloadState is DownloadState.DownloadStarted) {
                    pendingItem?.let { item ->
                        item.loading = true
                    }
                    AppLog.verbose("download " + downloadState.session + " loading")
                } else if (downloadState is DownloadState.DownloadProgress) {
                    pendingItem?.let { item ->
                        item.loading = true
                        item.progress = downloadState.progress
                    }
                    AppLog.verbose("download " + downloadState.session + " progress " + downloadState.progress)
                }
                // Redraws the whole list after every state, so loading flags and progress values
                // show up.
                adapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Opens the premium dialog for the given key and logs the operation with the same key.
     */
    private fun showSubscribeDialog(key: String, item: LayoutItem.ImageItem) {
        fragmentManager?.let { fragManager ->
            PremiumDialogManager.showPremiumDialog(48, 7, key, object : PremiumDialogManager.PremiumDialogListener {
                override fun onDialogDismiss() {}

                // After a subscription succeeds, a layout that is still locked has its id stored
                // under its layout number.
                override fun OnSubScribeSuccess() {
                    item.gridItemInfo?.let { info ->
                        if(!info.isUnlocked) {
                            LayoutIdStore.putLayoutId(info.layoutNumber, info.layoutId)
                        }
                    }
                }


                // Once the success dialog closes, the same purchase path runs again, so the access
                // check is repeated with the new state.
                override fun onSubscribeSuccessDialogDismiss() {
                    if (item.getPackValue() == com.bravonex.app.grids.GridType.PACK_CUSTOM_SHAPE.value) {
                        AppLog.verbose("layout-id receiveEvent PACK_CUSTOM_SHAPE")
                        purchaseMaterialItem(item)
                    } else if (item.getPackValue() == com.bravonex.app.grids.GridType.PACK_SHAPE.value) {
                        AppLog.verbose("layout-id receiveEvent PACK_SHAPE")
                        purchaseGridItem(item)
                    }
                }
            }, false, fragManager)

            PremiumPlanLog.logOperationDefault(11, 48, key, 7, AppChannelUtils.getChannel())
        }
    }



    /**
     * The progress bar stays visible until the suspended load returns, whatever the result.
     */
    private fun loadLayoutInfo(layoutType: Int) {
        progressBar.visibility = View.VISIBLE
        launch {
            // Image mode holds only when the image container is not in video grid mode and the app
            // mode is video grid, 0 or single.
            val isImageMode = !ImageContainer.getInstance().isVideoGridMode && (AppConfig.mode == EditorActivity.MODE_VIDEO_GRID || AppConfig.mode == 0 || AppConfig.mode == EditorActivity.MODE_SINGLE)
            // await suspends without blocking the main thread; a null viewModel gives a null
            // state, so neither branch runs and the bar is simply hidden.
            val state = viewModel?.loadLayoutItems(layoutType, isImageMode)?.await()
            if (state is MoreLayoutViewModel.LayoutListState.LayoutListLoaded) {
                populateLayouts(state.result)
            } else if (state is MoreLayoutViewModel.LayoutListState.LayoutListError) {
            }
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Builds the list as an optional trending header with up to four items, then a classic header
     * with every classic item. For example, 6 trending and 10 classic give 1+4+1+10 = 16 rows.
     */
    private fun populateLayouts(layouts: Pair<ArrayList<LayoutItem.ImageItem>?, ArrayList<LayoutItem.ImageItem>>?) {
        val items = arrayListOf<LayoutItem>();

        layouts?.also { pair ->
            val first = pair.first
            if (first != null && first.size > 0) {
                // 最新layout
                val title = this.context?.getResources()?.getString(R.string.layout_trending) ?: ""
                items += arrayListOf<LayoutItem>(LayoutItem.HeaderItem(title))

                // 访问前4个
                items += first.asSequence().map { it ->
                    it.subType = LayoutStyle.DownloadState
                    it
                }.take(4).toList()
            }
        }

        val title = context?.resources?.getString(R.string.layout_classic) ?: ""
        items += arrayListOf<LayoutItem>(LayoutItem.HeaderItem(title))

        layouts?.also { pair ->
            items += pair.second.asSequence().map { it ->
                it.subType = LayoutStyle.ClassicStyle
                it
            }.toList()
        }

        // A new adapter is built rather than the placeholder being updated, and it shares the same
        // actions channel so taps still reach receiveEvent.
        adapter = MoreLayoutAdapter(items, actions)
        recyclerView!!.adapter = adapter
    }

    /////////////////////// View

    override  fun onDestroy() {
        AppLog.warn("onDestroy")
        super.onDestroy()
        // Cancelling the job stops coroutines that could otherwise touch views after destruction.
        systemJob.cancel()
    }

    /**
     * commitAllowingStateLoss lets removal go ahead even after the activity has saved its state;
     * nothing happens when the activity is finishing or gone.
     */
    private fun dismissFragment() {
        activity?.also {
            var safeActivity = it.takeIf { it.isFinishing.not() }

            safeActivity?.also {
                it.supportFragmentManager?.beginTransaction()
                    ?.remove(this)
                    ?.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Calling this always closes the fragment and reports true to the host.
     */
    override fun check(): Boolean {
        dismissFragment()
        return true
    }

    /**
     * Adds 10 px below header rows and nothing around items; with any other adapter type, the
     * offsets are left untouched.
     */
    class SpacingDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemPosition = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter
            if (adapter is MoreLayoutAdapter) {
                if (adapter.isHeader(itemPosition) == false) {
                    outRect.set(0, 0, 0, 0)
                } else {
                    outRect.set(0, 0, 0, 10)
                }
            }
        }

    }

    companion object {
        /**
         * Stores the session and image count as arguments; onAttach reads IMAGE_COUNT back.
         */
        fun newInstance(session: String, imageCount: Int): FragmentMoreLayout = FragmentMoreLayout().apply {
            arguments = Bundle().apply {
                putString("DOWNLOAD_SESSION", session)
                putInt("IMAGE_COUNT", imageCount)
            }
        }
    }

}
