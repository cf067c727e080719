/*
 * Shows one family of background packages as a paged grid inside the editor, and applies a tapped
 * item either to the current editor or to the selected text or watermark item. The host sets
 * options and data through setOptions, setData and setSelectedInfo before the fragment is created.
 * onCreate reads mode to decide whether radius adjustment is on, and onCreateView builds the pages
 * from the stored list. onCreateView splits each package's items into pages of at most ten and
 * hands them to ItemPagerAdapter, which creates the page fragments under childFragmentManager.
 * Three coroutine loops on the main thread read the view model's click channel, its state channel
 * and the local radius channel, and all of them end when supervisorJob is cancelled in onDestroy.
 */
package com.bravonex.app.release

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.release.model.BgItem
import com.bravonex.app.release.model.BgPageItem
import com.bravonex.app.release.model.BackgroundViewModel
import com.bravonex.app.release.model.LayoutMode
import com.bravonex.app.release.model.BgDataItem
import com.bravonex.app.resources.bg.BackgroundResourcesManager
import com.bravonex.app.resources.bg.BackgroundResourcesInfo
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.PatternRegistry
import com.bravonex.baselib.common.LocalBgItem
import com.bravonex.baselib.resources.ResourceLockUtils
import com.bravonex.baselib.support.BooleanFragmentArg
import com.bravonex.baselib.support.IntFragmentArg
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.prefs.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlin.coroutines.CoroutineContext

/**
 * The fragment is its own CoroutineScope, so every launch here runs under ctx and is cancelled
 * together with supervisorJob. Because the job is a SupervisorJob, one failing loop does not
 * cancel the others.
 */
class FragmentBgListSub: CommonBaseFragment(), CoroutineScope  {

    companion object {
        const val TAG = "FragmentBgListSub"
    }

    private var activity: EditorActivity? = null
    private var infoList: ArrayList<BackgroundResourcesInfo>? = null
    private var selectedInfo: BackgroundResourcesInfo? = null

    private var initialPage: Int = 0
    private var selectedPackage: String? = null
    private var pagerAdapter: ItemPagerAdapter? = null
    private var rootView: ViewGroup? = null
    private var scrollPanel: HorizontalScrollView? = null
    private var thumbPanel: ViewGroup? = null
    private var thumbnailSize = 0
    private var screenWidth = 0
    /**
     * Holds the pattern family used for built-in pattern items, and refreshPickerTab reads it,
     * where 0 means the border picker. onCreateView overwrites it from ImageContainer and again
     * for each built-in pattern package.
     */
    private var pattenIndex = 2
    private var viewModel: BackgroundViewModel? = null
    private var savedViews: HashMap<Any, Any>?  = null
    override val coroutineContext: CoroutineContext
        get() = ctx
    private val supervisorJob = SupervisorJob()
    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread.
     * So the loops started in onCreate are already waiting on their channels by the time
     * onCreateView runs.
     */
    private val ctx = Dispatchers.Main.immediate + supervisorJob
    private var mode = FragmentBgList.MODE_IMAGE
    private var showBorder = true
    private var showPanel = true
    private var showInPanel = false
    /**
     * This is a rendezvous channel: trySend succeeds only while monitorRadiusEvent is suspended on
     * receive, and otherwise the value is dropped.
     */
    var radiusChannel = Channel<Int>(Channel.RENDEZVOUS)
    override fun onAttach(activity: Activity) {
        // The cast throws if the host is not an EditorActivity.
        this.activity = activity as EditorActivity
        super.onAttach(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so its channels are shared with any other
        // fragment of the same activity.
        viewModel = ViewModelProviders.of(activity!!).get(BackgroundViewModel::class.java)
        // This reads mode, so it is right only if setOptions ran before the fragment was created.
        showRadiusAdjust = mode == FragmentBgList.MODE_TEXT
        monitorItemClick()
        launch { monitorControlEvent() }
        if (showRadiusAdjust){
            launch {
                monitorRadiusEvent()
            }
        }
    }

    private suspend fun monitorRadiusEvent() {
      // Each percent value from the seek bar is applied to the selected item. Values that arrive
      // while the activity is processing are skipped, not queued.
      for (percent in radiusChannel) {
          if (activity == null){
              return
          }
          if (!activity!!.isProcessing){
              applyRadiusToItem(percent)
          }
      }
    }


    private suspend fun monitorControlEvent() {
        // If no view model was obtained, no state events are consumed.
        val channel = viewModel ?: return
        for (event in channel.stateChannel){
            // stop work, if parent activity been destroyed
            if (activity == null){
                return
            }
            // Only BgInfoItem events are handled. Each one refreshes every page whose package
            // matches the event and moves the pager to the first such page. For example, if pages
            // 3 and 4 belong to that package, both are updated and the pager shows page 3.
            if (event is BgItem.BgInfoItem && pagerAdapter != null){
                var haveSetCurrent = false
                // The range includes count. getItemAt returns null for that index, so it is
                // skipped like an empty page.
                for (i in 0 .. pagerAdapter!!.count){
                    val page = pagerAdapter!!.getItemAt(i)
                    if (page == null || page.items == null || page.items!!.size == 0){
                        continue
                    }
                    if (page.remoteInfo?.packageName == event.info.packageName){
                        AppLog.verbose("monitorControlEvent found pkg ${event.info.packageName}, ${event.info.archivesPath}")
                        // The page item's remoteInfo is replaced first, so a page fragment that
                        // the adapter builds later is created from the updated item.
                        page.remoteInfo = event.info
                        pagerAdapter!!.updatePage(i, event.info)
                        if (!haveSetCurrent) {
                            val pager = rootView?.findViewById<ViewPager>(R.id.viewPager)
                            pager?.currentItem = i
                            haveSetCurrent = true
                        }
                    }

                }
            }
        }
        AppLog.verbose("monitorControlEvent exit")
    }

    private fun monitorItemClick() {
        launch {
            // Each event pairs the tapped item with its package info. The loop ends at once if
            // there is no view model.
            for (event in viewModel?.backgroundChannel ?: return@launch){
                // stop work, if parent activity been destroyed
                if (activity == null){
                    return@launch
                }
                // Clicks that arrive while the activity is processing are dropped.
                if (!activity!!.isProcessing){
                    applyItemFromSubs(event.first, event.second)
                }
            }
        }
    }

    /**
     * This value is delegated to a fragment-argument helper, and onCreate overwrites it from mode.
     */
    var showRadiusAdjust: Boolean by BooleanFragmentArg(false)

    var radiusPercent: Int by IntFragmentArg(0)

    /**
     * Call this before the fragment is created. The first three flags are used here only to be
     * passed on to FragmentBgList when refreshPickerTab reopens it.
     */
    fun setOptions(canChangeMode: Boolean, canShowInPanel: Boolean,
                   just: Boolean, mode: Int){
        showBorder = canChangeMode
        showPanel = canShowInPanel
        showInPanel = just
        this.mode = mode
    }

    fun setSelectedInfo(info: BackgroundResourcesInfo?){
        selectedInfo = info
    }

    /**
     * position is the page opened first, unless selectedPkg matches a page; in that case
     * findInitialPage replaces it.
     */
    fun setData(infos: ArrayList<BackgroundResourcesInfo>, position: Int, selectedPkg: String?){
        this.infoList = infos
        this.selectedPackage = selectedPkg
        initialPage = position
    }

    fun getMode() = mode


     override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var resource =  R.layout.fragment_bg_list_sub

        val rootView = inflater.inflate(resource, null)
         val cfg = ImageContainer.getInstance()
         pattenIndex = cfg.pattenIndex

        // A config pattern index of 0 becomes 2 in AppConfig modes 1 and 4 and in slideshow and
        // video-grid modes. In those modes the back button then returns to the background list
        // instead of the border picker.
        if ( pattenIndex == 0 && (AppConfig.mode == 1 ||
                         AppConfig.mode == 4 || AppConfig.mode == EditorActivity.MODE_SLIDESHOW
                         || AppConfig.mode == EditorActivity.MODE_VIDEO_GRID)) {
            pattenIndex = 2
         }
        // scroll panel
        scrollPanel = rootView.findViewById<View>(R.id.cb_right_panel) as HorizontalScrollView
        thumbPanel = rootView.findViewById<View>(R.id.bgthumb_panel) as ViewGroup
        thumbnailSize = resources.getDimension(R.dimen.grid_thumbnail_bg_item).toInt()
        screenWidth = resources.displayMetrics.widthPixels


        val iBtnBack = rootView.findViewById<View>(R.id.btn_up)
        iBtnBack.setOnClickListener(View.OnClickListener {
            refreshPickerTab()
        })

         val allList = ArrayList<BgPageItem>()
         var listBgItem = ArrayList<BgDataItem>()
         val infoList = infoList
         infoList?.forEach { info ->
             var bgPatternRes: Array<LocalBgItem?>? = null
             // The two built-in pattern packages take their items from PatternRegistry rather than
             // from files and set pattenIndex to 2 or 3. After the loop, pattenIndex keeps the
             // value of the last such package.
             if ("bg_p1".equals(info.packageName)) {
                 bgPatternRes = PatternRegistry.getWallpaperList()
                 pattenIndex = 2
             } else if ("bg_p2".equals(info.packageName)) {
                 bgPatternRes = PatternRegistry.getDotList()
                 pattenIndex = 3
             }
             if (bgPatternRes != null) {
                 // add native patters
                 bgPatternRes.forEachIndexed { index, localBgItem ->
                     listBgItem.add(BgDataItem("", LayoutMode.SingleMode.modeId, pattenIndex, index,
                         "", localBgItem!!.thumbId))

                     // split the items into pages of 10
                     if (listBgItem.size > 0 && listBgItem.size % 10 == 0) {
                         // A page is closed at every tenth item, and any remainder is closed at
                         // the package's last index. So 23 items give pages of 10, 10 and 3, and
                         // 20 items give exactly two pages. Pages never mix packages, because the
                         // leftover list is flushed before the next package starts.
                         val page = BgPageItem(listBgItem, info, null)
                         allList.add(page)
                         listBgItem = ArrayList<BgDataItem>()
                     } else if (listBgItem.size > 0 && index == (bgPatternRes.size - 1)) {
                         val page = BgPageItem(listBgItem, info, null)
                         allList.add(page)
                         listBgItem = ArrayList<BgDataItem>()
                     }
                 }

             } else {
                 // When the package has no thumbnail folder on disk, the preview URL at the same
                 // index is used, or an empty path if there is none.
                 val imagesList = info.archivesContent
                 val thumbnailPath = info.archivesPath + "/thumbnail/"
                 imagesList.forEachIndexed { index, fileName ->
                     var realPath = thumbnailPath + fileName
                     if (! File(thumbnailPath).exists()){
                         realPath = info.previewUrl?.getOrNull(index) ?: ""
                     }
                     // realBgPath keeps the bare file name, and applyItemFromSubs joins it with
                     // archivesPath when the item is applied.
                     listBgItem.add(BgDataItem(realPath, LayoutMode.MultiMode.modeId, realBgPath = fileName))

                     if (listBgItem.size > 0 && listBgItem.size % 10 == 0) {
                         val page = BgPageItem(listBgItem, info, null)
                         allList.add(page)
                         listBgItem = ArrayList<BgDataItem>()
                     } else if (listBgItem.size > 0 && index == imagesList.size - 1) {
                         val page = BgPageItem(listBgItem, info, null)
                         allList.add(page)
                         listBgItem = ArrayList<BgDataItem>()
                     }
                 }
             }
         }


         // open on the first page of the selected package
         fun findInitialPage() {
             if (selectedPackage != null){
                 allList.forEachIndexed { position, item ->
                     if (item.remoteInfo?.packageName == selectedPackage){
                         initialPage = position
                         // This return leaves findInitialPage itself, not just the lambda, so the
                         // first matching page wins.
                         return
                     }
                 }
             }
         }
         findInitialPage()

        // Pages are created through childFragmentManager, so they are owned by this fragment.
        pagerAdapter = ItemPagerAdapter(allList, childFragmentManager)
        val viewPager = rootView.findViewById(R.id.viewPager) as ViewPager?
        viewPager!!.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                allList.getOrNull(position)?.apply {
                    // trySend never suspends the UI thread; if the channel cannot take the page
                    // right now, the send fails and the page is not delivered.
                    viewModel?.pageChannel?.trySend(this)
                }
                // getItem returns the cached page fragment, building and caching one if that
                // position was never built. Its selection is cleared each time the page is shown.
                val fragment = pagerAdapter?.getItem(position)
                if (fragment is FragmentBgItemPage){
                    fragment.clearSelection()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Page 0 is the pager's default, so only a different position within range needs to be
        // set.
        if (initialPage != 0 && initialPage < allList.size){
            viewPager.currentItem = initialPage
        }
        // Because getItemPosition returns POSITION_NONE, this re-adds every attached page using
        // the fragments cached in the adapter.
        pagerAdapter?.notifyDataSetChanged()

        this.rootView = rootView as ViewGroup

        val radiusMain = rootView.findViewById<ConstraintLayout>(R.id.bgRadiusMain)
        // The radius panel is hidden by default and shown only when showRadiusAdjust is set, which
        // happens in text mode.
        radiusMain.visibility = View.GONE
        if (showRadiusAdjust) {
            val radiusMain = rootView.findViewById<ConstraintLayout>(R.id.bgRadiusMain)
            radiusMain.visibility = View.VISIBLE
            rootView.findViewById<SeekBar>(R.id.radiusSeekBar)?.apply {
                progress = radiusPercent
                keyProgressIncrement = 1
                max = 100
                tag = "bgRadius"
            }?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Each change after the listener is attached is saved to settings and offered
                    // to monitorRadiusEvent.
                    AppSettings.lastTextBgRadiusValue = progress
                    radiusChannel.trySend(progress)
                }
            })
            rootView.findViewById<SeekBar>(R.id.radiusSeekBar)?.apply {
                // Sends the starting value once, so the selected item matches the bar. It reaches
                // the receiver because that loop began waiting in onCreate.
                radiusChannel.trySend(progress)
            }
        }


        return rootView
    }

    private fun applyRadiusToItem(rad: Int) {
        // The radius is applied only in text mode, and only to a selected TextItem or
        // WaterMarkSocialItem; anything else is left unchanged.
        if (activity == null || mode != FragmentBgList.MODE_TEXT){
            return
        }
        val selectedItem = activity!!.getPhotoView()?.getSelectedItem()
        if (selectedItem is TextItem){
            selectedItem.bgRadius = rad
            activity!!.getPhotoView()?.invalidate()
        }
        if (selectedItem != null && selectedItem is WaterMarkSocialItem){
            selectedItem.setBackgroundRadius(rad)
            activity?.getPhotoView()?.invalidate()
        }
    }

    private fun applyItemFromSubs(item : BgDataItem, info : BackgroundResourcesInfo?) {
        if (activity == null || info == null) {
            return
        }
        AppLog.verbose("onSelectBgItem apply bg $item")
        //apply logic
        if (item.type == LayoutMode.SingleMode.modeId) {
            if (mode == FragmentBgList.MODE_TEXT) {
                val selectedItem = activity!!.getPhotoView()?.getSelectedItem()
                if (selectedItem != null) {
                    when (selectedItem) {
                        is TextItem -> {
                            selectedItem.setBackgroundResource(item.pattenIndex, item.position)
                            // A bgType of 1 turns repeat mode on, and any other value turns it
                            // off.
                            selectedItem.repeatMode = if (info.bgType == 1) 1 else 0
                            selectedItem.refreshBackground()
                            activity!!.getPhotoView()?.invalidate()
                        }
                        is WaterMarkSocialItem -> {
                            selectedItem.setPatternBackground(item.pattenIndex, item.position)
                            selectedItem.setBgTypeFlag(info.bgType == 1)
                            activity!!.getPhotoView()?.invalidate()
                        }
                    }
                }
            } else {
                // A pattern index of 0 is not applied to the editor.
                if (item.pattenIndex > 0) {
                    activity!!.currentEditor.applyPatternBackground(item.pattenIndex, item.position)
                }
            }
        } else if (item.type == LayoutMode.MultiMode.modeId) {
            // A package that is not in the manager's resource list is sent to infoChannel instead
            // of being applied.
            if (!isInstalled(info)){
                //not installed
                viewModel?.infoChannel?.trySend(info)
                return
            } else {
                if (mode == FragmentBgList.MODE_TEXT) {
                    val selectedItem = activity!!.getPhotoView()?.getSelectedItem()
                    if (selectedItem != null) {
                        when (selectedItem) {
                            is TextItem -> {
                                selectedItem.setBackgroundImage(item.imagePath, info.bgType, info.getValueType(), info.product_id)
                                selectedItem.refreshBackground()
                                activity!!.getPhotoView()?.invalidate()
                            }
                            is WaterMarkSocialItem -> {
                                selectedItem.setBackgroundImage(item.imagePath, info.bgType, info.getValueType(), info.product_id,
                                    ResourceLockUtils.isPaidResource(info))
                                activity!!.getPhotoView()?.invalidate()
                            }
                        }
                    }
                } else {

                    // archivesPath is joined to the file name with a path separator.
                    val imagePath = File(info.archivesPath, item.realBgPath).path
                    // A non-numeric id makes Integer.valueOf throw. The stack trace is printed,
                    // the background id and paid flag are not set, and the image is still applied
                    // below.
                    try {
                        val id = Integer.valueOf(info.id)
                        ImageContainer.getInstance().setBackgroundId(id)
                        ImageContainer.getInstance().setIsPaidBackground(ResourceLockUtils.isPaidResource(info))
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                    activity!!.currentEditor.applyBackgroundImage(imagePath, info.bgType)
                }
            }
        }
    }

    /**
     * Matches by id only, so any entry with the same id counts as installed. A null resource list
     * means the package is not installed.
     */
    private fun isInstalled(info: BackgroundResourcesInfo) : Boolean{
        val unlockedInfoList = BackgroundResourcesManager.getInstance().resourceList
        var tmpList = unlockedInfoList
        if (tmpList != null) {
            for (tmpInfo in tmpList) {
                if (tmpInfo.id == info.id){
                    return true
                }
            }
        }
        return false
    }

    private fun refreshPickerTab() {
        // Pattern index 0 goes back to the border picker; any other value goes back to the
        // background list under this one, or reopens it with this fragment's options.
        if (pattenIndex == 0) {
            if (activity!!.findFragment("FragmentBorder") == null) {
                activity!!.removeFragment(activity!!.currentFragment)
                activity!!.showFragment(R.id.fragment_popup, FragmentBorder(), "FragmentBorder")
            }
        } else {
            if (activity!!.findFragment(FragmentBgList.TAG) == null) {
                activity!!.removeFragment(activity!!.currentFragment)
                activity!!.showFragment(R.id.fragment_popup,  FragmentBgList().apply {
                    configure(this@FragmentBgListSub.showBorder, this@FragmentBgListSub.showPanel,
                        this@FragmentBgListSub.showInPanel, this@FragmentBgListSub.mode)
                }, FragmentBgList.TAG)
            } else {
                activity!!.removeFragment(this)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job ends all three channel loops launched in onCreate.
        supervisorJob.cancel()
        AppConfig.setBgCallback(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    fun clearViewCache(){
        savedViews?.clear()
    }

    /**
     * Page fragments are cached by position in pages, so getItem returns the same instance for a
     * position each time it is asked.
     */
    class ItemPagerAdapter(private val items: ArrayList<BgPageItem>, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
        private val pages = HashMap<Int, FragmentBgItemPage>()
        fun getItemAt(position: Int) = items.getOrNull(position)

        override fun getItemPosition(obj: Any): Int {
            // POSITION_NONE tells the pager that every page may have changed, so
            // notifyDataSetChanged re-adds all of them, and getItem hands back the cached
            // instances.
            return POSITION_NONE
        }
        fun updatePage(position: Int, info: BackgroundResourcesInfo){
            // Positions whose fragment was never requested are ignored.
            if (pages.containsKey(position)){
                pages[position]?.applyBackgroundInfo(info)
            }
        }
        override fun getItem(position: Int): Fragment {
            if (!pages.containsKey(position)){
                pages[position] = FragmentBgItemPage.newInstance(items[position] ,position)
            }
            return pages[position]!!
        }

        override fun getCount(): Int {
            return items.size
        }
    }



}
