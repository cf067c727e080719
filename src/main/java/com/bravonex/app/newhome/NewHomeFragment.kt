/*
 * Shows the home feed as a vertical list of cards and routes the header buttons to the camera tab,
 * the store and the profile screen. The observer set up in onCreate receives each repository
 * update, clears the shared items list and refills it, either with a default card set or with one
 * card per recognised block; refreshAdapter then copies the list into HomeAdapter. onCreateView
 * must run before a refresh reaches the adapter, because mAdapter is lateinit and assigned in
 * bindViews. A RecyclerAutoPlayHelper over the list checks playback on resume and after each
 * refresh. It is released on pause and reset when the view is destroyed.
 */
package com.bravonex.app.newhome

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.MainPage
import com.bravonex.app.MyProfileActivity
import com.bravonex.app.R
import com.bravonex.app.infoc.gridplus.GridMainPageInfo
import com.bravonex.app.newhome.cards.HomeBannerCard
import com.bravonex.app.newhome.cards.HomeSnsCallback
import com.bravonex.app.newhome.cards.HomeSocialTemplateCard
import com.bravonex.app.newhome.cards.HomeToolsCard
import com.bravonex.app.newhome.cards.LayoutListItem
import com.bravonex.app.newhome.cards.PremiumBannerItem
import com.bravonex.app.newhome.model.HomeDataRepository
import com.bravonex.app.newhome.model.HomeFeedRepository
import com.bravonex.app.newhome.model.HomePageResponse
import com.bravonex.app.release.PremiumDialogManager
import com.bravonex.app.store.ui.StoreActivity
import com.bravonex.baselib.gridlog.MainPageLog
import com.bravonex.baselib.sns.data.response.ResponseWithDataSource
import com.bravonex.baselib.util.event.MainFeatureEvent
import com.bravonex.cloudlib.sns.main.MainBaseFragment
import com.bravonex.cloudlib.sns.videolist.autoplay.RecyclerAutoPlayHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlin.coroutines.CoroutineContext

class NewHomeFragment() : MainBaseFragment(), View.OnClickListener, CoroutineScope {
    /**
     * Set in onAttach. The card builders and button handlers do nothing while it is null.
     */
    private var mainPage: MainPage? = null
    private lateinit var mainListView: RecyclerView
    private lateinit var mAdapter: HomeAdapter

    private var exposureHelper: RecyclerAutoPlayHelper? = null
    private var adapterObserver: AdapterObserver? = null

    private val scope = MainScope()
    private val job = Job()
    /**
     * Coroutines in this scope run on the main thread, dispatched at once when already there,
     * under job.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + job

    /**
     * Cards for the latest update. The observer clears it before every rebuild, and refreshAdapter
     * hands it to the adapter.
     */
    private val items = ArrayList<HomeSnsCallback>()
    private val eventTracker = MainFeatureEvent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null update leaves items untouched and changes nothing on screen, but the feature view
        // is still logged for it.
        HomeFeedRepository.observe(this, Observer<ResponseWithDataSource<HomePageResponse>?> {
            if (it != null) {
                items.clear()
                val response = it.value
                when (it.dataSource) {
                    // An empty source shows the built-in cards. Any other source renders the
                    // value; a null value leaves items empty, so refreshAdapter skips and the
                    // previous cards remain.
                    HomeDataRepository.sourceEmpty -> {
                        populateBlocks()
                    }
                    else -> {
                        if (null != response) {
                            renderHomeData(response)
                        }
                    }
                }
            }
            MainPageLog.logFeatureView(32)
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must be a MainPage, or this cast throws ClassCastException.
        activity?.let {
            this.mainPage = (activity as MainPage)
            val mainPage = this.mainPage
            when {
                // From API 23 the status bar is white with dark icons through
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which older versions lack, so they get a black
                // bar instead.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    mainPage?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    // ORs the light-status flag into the existing visibility flags rather than
                    // replacing them.
                    mainPage?.window?.decorView?.run { systemUiVisibility = (mainPage.window?.decorView?.systemUiVisibility ?: 0) or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR }
                    mainPage?.window?.statusBarColor = Color.parseColor("#FFFFFF")
                }
                else -> {
                    mainPage?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    mainPage?.window?.statusBarColor = Color.parseColor("#000000")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Null until bindViews has built the helper.
        exposureHelper?.checkAndPlay()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home_list, container, false)
        bindViews(view)
        return view
    }

    fun bindViews(root: View) {
        mainListView = root.findViewById(R.id.homeListView)
        mainListView.addOnItemTouchListener(ScrollStopTouchListener())
        // The adapter and the layout manager are created only when a context is available.
        context?.let {
            mAdapter = HomeAdapter(it)
            val layoutManager = LinearLayoutManager(it)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            mainListView.layoutManager = layoutManager
            mainListView.adapter = mAdapter
        }
        val cameraBtn = root.findViewById<View>(R.id.main_feature_camera_btn)
        val storeBtn = root.findViewById<View>(R.id.main_feature_store_entry)
        val userBtn = root.findViewById<View>(R.id.main_feature_social_entry)
        cameraBtn.setOnClickListener(this)
        storeBtn.setOnClickListener(this)
        userBtn.setOnClickListener(this)
        // HomeAdapter implements VideoListAdapter; the helper reads share callbacks and video
        // counts through it.
        exposureHelper = RecyclerAutoPlayHelper(mAdapter, mainListView, 0, 1, 2)
        // Must follow the helper's creation, since registerObserver does nothing while
        // exposureHelper is null.
        registerObserver()
    }

    /**
     * Builds the default card set: a premium banner with no data, the tools card, and a layout
     * list with no server layouts. Without a MainPage nothing is added, and refreshAdapter then
     * leaves the adapter unchanged.
     */
    private fun populateBlocks() {
        mainPage?.let {
            items.add(PremiumBannerItem(it, this, null))
            items.add(HomeToolsCard(it))
            items.add(LayoutListItem(it, null, ""))
        }
        refreshAdapter()
    }

    /**
     * Clicks from any other view are ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.main_feature_store_entry -> openStore()
            R.id.main_feature_camera_btn -> openCamera()
            R.id.main_feature_social_entry -> openMyProfile()
        }
    }

    /**
     * Makes at most one card per block, in response order, and skips unknown types. For example,
     * types 12, 99 and 13 give a banner card (when block 12 has detail entries) followed by a
     * tools card. When isHostAlive is false, the method returns before refreshAdapter, so the
     * items already cleared are not shown.
     */
    private fun renderHomeData(response: HomePageResponse) {
        if (!isHostAlive()) {
            return
        }
        val data = response.data?.indexList
        val mainPage = this.mainPage
        if (null != data && mainPage != null) {
            for (blockInfo in data) {
                when (blockInfo.type) {
                    BlockType.BLOCK_BANNER.value -> {
                        // Banner, social template and promote blocks with no detail entries are
                        // dropped, and only the first entry is used.
                        if (blockInfo.detailDataList.size > 0) {
                            val banner = blockInfo.detailDataList[0]
                            items.add(PremiumBannerItem(mainPage, this, banner))
                        }
                    }
                    BlockType.BLOCK_TOOL.value -> {
                        items.add(HomeToolsCard(mainPage))
                    }
                    BlockType.BLOCK_LAYOUT.value -> {
                        // A layout block without detail entries shows only the built-in layouts.
                        val layoutData = blockInfo.detailDataList.firstOrNull()?.layoutDataList
                        items.add(LayoutListItem(mainPage, layoutData, blockInfo.title))
                    }
                    // Codes 15 and 16 build the same card class, which receives the whole block.
                    BlockType.BLOCK_SOCIAL_TEMPLATE_1.value, BlockType.BLOCK_SOCIAL_TEMPLATE_2.value -> {
                        if (blockInfo.detailDataList.size > 0) {
                            items.add(HomeSocialTemplateCard(mainPage, blockInfo))
                        }
                    }
                    BlockType.BLOCK_PROMOTE.value -> {
                        if (blockInfo.detailDataList.size > 0) {
                            val detailData = blockInfo.detailDataList[0]
                            items.add(HomeBannerCard(mainPage, detailData, blockInfo.title, blockInfo.blockID))
                        }
                    }
                }
            }
        }
        refreshAdapter()
    }

    /**
     * Skips the update when no context is present or no cards were built, so the adapter keeps its
     * previous cards. The explicit notifyDataSetChanged is needed because setItems doesn't notify,
     * and it also triggers AdapterObserver's playAll.
     */
    private fun refreshAdapter() {
        if (null != context && items.size > 0) {
            mAdapter.setItems(items)
            mAdapter.notifyDataSetChanged()
            exposureHelper?.checkAndPlay()
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback stops here, and onResume starts it again through checkAndPlay.
        exposureHelper?.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        exposureHelper?.reset()
        // Removes the observer from this adapter and clears the field, so the next bindViews
        // registers a fresh one.
        unregisterObserver()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun showSubscribeDialog() {
        val mainPage = this.mainPage
        // A successful subscription refreshes the repository, and the new update rebuilds the list
        // through the onCreate observer.
        mainPage?.showPremiumDialog(30, 99, "", SubscribeDialogListener())
    }

    /**
     * Holds no reference to the fragment. Its only effect is the repository refresh on success.
     */
    private class SubscribeDialogListener : PremiumDialogManager.PremiumDialogListener {
        override fun OnSubScribeSuccess() {
            HomeFeedRepository.refresh()
        }

        override fun onDialogDismiss() {
        }

        override fun onSubscribeSuccessDialogDismiss() {
        }
    }

    private fun openCamera() {
        val mainPage = this.mainPage ?: return
        // Taps made while the page is in transition are ignored before anything is logged.
        if (mainPage.isInTransition) {
            return
        }
        MainPageLog.logFeature(21, 0, 0)
        mainPage.showTab(MainPage.TAB_CAMERA)
        eventTracker.logEvent("event_camera_click")
    }

    private fun openMyProfile() {
        val mainPage = this.mainPage ?: return
        if (mainPage.isInTransition) {
            return
        }
        // Logs the tap and then opens the profile screen on top of the host.
        MainPageLog(33, 2).report()
        val intent = Intent()
        intent.setClass(requireContext(), MyProfileActivity::class.java)
        startActivity(intent)
    }

    private fun openStore() {
        val mainPage = this.mainPage ?: return
        if (mainPage.isInTransition) {
            return
        }
        // The store is launched first, and then the host page is finished, so the host is not kept
        // behind the store.
        StoreActivity.StoreIntentBuilder(mainPage)
                .setTab(-1)
                .setEntryType(1)
                .setStartFromMain(true)
                .setCallerClass().launch()
        GridMainPageInfo(17, 1).sendReport()
        MainPageLog.logFeature(11, 0, 0)
        eventTracker.logEvent("event_store_click")
        mainPage.finish()
    }

    private fun registerObserver() {
        exposureHelper?.let {
            // The null check keeps a second call from registering another observer on the same
            // adapter.
            if (null == adapterObserver) {
                adapterObserver = AdapterObserver(it)
                mAdapter.registerAdapterDataObserver(adapterObserver!!)
            }
        }
    }

    /**
     * Clearing the field lets registerObserver create a new observer for the next view.
     */
    private fun unregisterObserver() {
        adapterObserver?.let {
            mAdapter.unregisterAdapterDataObserver(it)
            adapterObserver = null
        }
    }

    /**
     * Only full-data changes reach playAll. Range notifications fall through to the base class's
     * empty handlers.
     */
    private class AdapterObserver(private val exposureHelper: RecyclerAutoPlayHelper?) : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            exposureHelper?.playAll()
        }
    }

    // Stops a settling fling as soon as the list is touched again.
    private class ScrollStopTouchListener : RecyclerView.OnItemTouchListener {
        /**
         * Stops a fling only on a DOWN event during SETTLING. Returning false means the touch is
         * never intercepted, so the list still handles it as usual.
         */
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_DOWN && rv.scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                rv.stopScroll()
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }

    }

    override fun canShow(): Boolean {
        return false
    }
}
