/*
 * A fragment that shows one tab of a media picker as a grid. Its arguments set the layout style,
 * the column count and whether the camera entry is hidden. Items come in through setItems, and
 * setupAdapter either builds the adapter, layout manager and spacing once or just refreshes its
 * data; updateEmptyState then shows either the grid or the empty view. Items that arrive before
 * the view exists are stored and used in onViewCreated. For "tab_unsplash", a null list shows a
 * mask that blocks clicks, and oopsVisible keeps that state until the view exists.
 */
package com.bravonex.app.release.imageselector

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.magiccubeconfig.CubeCfgDataWrapper
import com.bravonex.app.release.BitmapPool
import com.bravonex.app.release.MediaViewHolder
import com.bravonex.app.release.MediaViewHolder.EmptyItem
import com.bravonex.app.release.MediaViewHolder.MediaItem
import com.bravonex.app.release.ImageSelectorWithLayout
import com.bravonex.app.release.MediaInfoCache
import com.bravonex.baselib.common.AbstractFragment
import com.bravonex.baselib.isNull
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.view.IconFontTextView

import java.io.File

open class ImageSelectorCardFragment : AbstractFragment() {

    /**
     * Inflated in onCreateView; protected so subclasses can reach views by id.
     */
    protected var rootView: View? = null

    /**
     * Read from a dimension resource in setupAdapter and used as the right and bottom offset of
     * every cell.
     */
    private var horizontalSpacing: Int = 0
    private var recycleView: ImageSelectorRecycleView? = null
    /**
     * Null until setupAdapter first runs while attached, and set back to null in onDestroyView;
     * setupAdapter checks it to choose between full setup and a data refresh.
     */
    var adapter: ImageSelectorAdapter? = null
        private set
    /**
     * After setupAdapter this is replaced by a copy that may start with an EmptyItem, so its size
     * counts that placeholder.
     */
    private var items: ArrayList<MediaItem>
    /**
     * Set in onAttach and cleared in onDetach; setupAdapter does nothing while it is null.
     */
    private var hostActivity: Activity? = null

    /**
     * Compared with literal tab names in setItems, onViewCreated, updateEmptyState and
     * createAdapter, so setTab must be called before items arrive.
     */
    private var tab: String = "tab_all" //type
        private set
    /**
     * Set in onCreate: 0 for "ImageSelector" or a missing key, 1 for "ImageSelectorWithLayout";
     * any other string keeps the current value.
     */
    private var layoutStyle: Int = DEFAULT_STYLE_INDEX
    /**
     * Span count of the grid; search items take all of these spans.
     */
    private var columnCount = 3
    /**
     * Copied onto the adapter in createAdapter; setupAdapter then reads the adapter's copy to
     * decide whether to prepend an EmptyItem.
     */
    private var hideCamera = false

    private var emptyView: View? = null
    private var emptyIconText: IconFontTextView? = null
    private var emptyTitleView: TextView? = null
    private var emptyDetailView: TextView? = null

    private var itemListener: OnItemActionListener? = null

    //bottom
    private var bottomPaddingEnabled: Boolean = false
    /**
     * Applied as the grid's bottom padding in onViewCreated, but only when bottomPaddingEnabled is
     * true.
     */
    private var bottomPadding: Int = 0

    private var oopsMask: View? = null
    /**
     * Remembers the mask state so that a setOopsVisible call made before onViewCreated still takes
     * effect once the view exists.
     */
    private var oopsVisible: Boolean = false
    private var cache: HashMap<Any, Any>? = null

    /**
     * True only while attached to an activity that is not finishing; setItems uses it, together
     * with a non-null view, to decide whether to build the adapter now.
     */
    protected val isHostReady: Boolean
        get() = hostActivity != null && !hostActivity!!.isFinishing && isAdded


    init {
        this.items = ArrayList()
    }

    /**
     * Receives the taps that the adapter listener from setupAdapter forwards.
     */
    interface OnItemActionListener {
        fun onCameraClicked()

        /**
         * Gets the tab name as it is at click time, not when the adapter was built.
         */
        fun onItemSelected(
            item: MediaItem,
            tab: String
        )
    }

    companion object {
        private const val KEY_LAYOUT_STYLE = "layout_style"
        private const val KEY_ROW_ITEM_COUNT = "row_item_count"
        private const val STYLE_IMAGE_SELECTOR_WITH_LAYOUT = 1

        private const val DEFAULT_STYLE_INDEX = 0

        /**
         * The argument stored under this key is a string that onCreate maps to a style index.
         */
        val layoutStyleArgKey = KEY_LAYOUT_STYLE

        val rowCountArgKey = KEY_ROW_ITEM_COUNT

        @JvmStatic val imageSelectorWithLayoutStyle = STYLE_IMAGE_SELECTOR_WITH_LAYOUT
    }

    /**
     * With no arguments the defaults stay: style 0, three columns, camera shown. For example,
     * {layout_style: "ImageSelectorWithLayout", row_item_count: 4} gives layoutStyle 1 and four
     * columns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        if (arguments != null) {
            val uiLayoutMode = arguments.getString(KEY_LAYOUT_STYLE, "ImageSelector")
            if (TextUtils.equals(uiLayoutMode, "ImageSelector")) {
                layoutStyle = DEFAULT_STYLE_INDEX
            } else if (TextUtils.equals(uiLayoutMode, "ImageSelectorWithLayout")) {
                layoutStyle = STYLE_IMAGE_SELECTOR_WITH_LAYOUT
            }

            columnCount = arguments.getInt(KEY_ROW_ITEM_COUNT, 3)
            hideCamera = arguments.getBoolean("extra_hide_camera", false)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        hostActivity = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.item_image_selector_view_pager_white, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // updateEmptyState uses these views with !!, so it can only run after this lookup.
        recycleView = view.findViewById<View>(R.id.pic_grid) as ImageSelectorRecycleView
        emptyView = view.findViewById(com.elmevia.collagemaker.R.id.empty_view)
        emptyIconText = view.findViewById<View>(R.id.empty_icontext) as IconFontTextView
        emptyTitleView = view.findViewById<View>(R.id.empty_title) as TextView
        emptyDetailView = view.findViewById<View>(R.id.empty_detail) as TextView

        oopsMask = view.findViewById(R.id.oops_mask)
        // Swallow clicks on the mask so they don't reach the grid below
        oopsMask!!.setOnClickListener { }
        // Applies any state that setOopsVisible stored before the view existed.
        if (oopsVisible) {
            oopsMask!!.visibility = View.VISIBLE
        } else {
            oopsMask!!.visibility = View.GONE
        }

        // In this mode the grid gets a 100dp bottom padding, and clipToPadding false lets rows
        // draw into that padding while the stub below is inflated into a hint.
        if (AppConfig.mode == 16) {
            recycleView!!.setClipToPadding(false)
            recycleView!!.setPadding(0, 0, 0, DensityUtils.dpToPx(activity, 100f))
            val hintView = view.findViewById<View>(R.id.face_hint_view_stub) as ViewStub
            val cubeHintContentView = hintView.inflate()

            val hintLayout = cubeHintContentView.findViewById<View>(R.id.face_hint_layout) as View
            hintLayout.visibility = View.VISIBLE
            val iconView = cubeHintContentView.findViewById<View>(R.id.toast_icon) as ImageView
            // An icon URL from the cube config; if it is null or empty the bundled drawable is
            // used, and that drawable is also the placeholder while the URL loads.
            val iconUrl = CubeCfgDataWrapper.getString("retouch", "retouch_image_selector_hint_icon", null)
            if (TextUtils.isEmpty(iconUrl)) {
                Glide.with(this).load(R.drawable.img_imagepicker_tooltip).into(iconView)
            } else {
                Glide.with(this).load(iconUrl).placeholder(R.drawable.img_imagepicker_tooltip).into(iconView)
            }
        }
        // If items were set before the view existed, the adapter is built now. With no items, only
        // the unsplash tab while offline shows the empty state here.
        if (items == null || items!!.size <= 0) {
            if ("tab_unsplash" == tab && !NetworkUtils.isNetworkAvailable()) {
                updateEmptyState()
            }
        } else {
            setupAdapter()
        }

        // When enabled, this replaces any padding set in the mode branch above.
        if (bottomPaddingEnabled) {
            recycleView!!.setClipToPadding(false)
            recycleView!!.setPadding(
                0,
                0,
                0,
                bottomPadding
            )
        }
    }

    /**
     * A null list stands for a failed load: on the unsplash tab it shows the mask and keeps the
     * old items, and other tabs ignore it. A non-null list is stored and shown at once only if the
     * host and view are ready; otherwise onViewCreated shows it later.
     */
    fun setItems(items: ArrayList<MediaItem>?) {
        if (items == null) {
            if ("tab_unsplash" == tab) {
                setOopsVisible(true)
            }
            return
        }

        if ("tab_unsplash" == tab) {
            setOopsVisible(false)
        }

        this.items = items
        if (isHostReady && view != null) {
            setupAdapter()
        }
    }

    /**
     * Stores the flag and updates the mask only if the view already exists.
     */
    fun setOopsVisible(visible: Boolean) {
        oopsVisible = visible
        if (oopsMask != null) {
            if (visible) {
                oopsMask!!.visibility = View.VISIBLE
            } else {
                oopsMask!!.visibility = View.GONE
            }
        }
    }

    /**
     * Reloads images only for the child views currently attached, not for the whole list. Each
     * request is sized to the screen size divided by MediaInfoCache.DEFAULT_CAPACITY in each
     * dimension.
     */
    fun reloadThumbnails() {
        val rv = recycleView ?: return
        val childCount = rv.childCount
        for (i in 0 until childCount) {
            val child = rv.getChildAt(i) ?: continue
            val holder = rv.getChildViewHolder(child)
            if (holder !is MediaViewHolder) {
                continue
            }
            val item = holder.item ?: continue
            val url = item.path
            val p = MediaInfoCache.getInstance()
                .getScreenSize(hostActivity!!)
            val originWidth: Int = p.first
            val originHeight: Int = p.second
            val desiredWidth: Int =
                originWidth / MediaInfoCache.DEFAULT_CAPACITY
            val desiredHeight: Int =
                originHeight / MediaInfoCache.DEFAULT_CAPACITY

            // Both activity!! here and hostActivity!! above throw when the fragment is detached,
            // so this must only be called while attached.
            val content = activity!!
            // There are three paths: remote URLs, local still images and local videos. The remote
            // and video paths attach a listener that writes the duration label once the image is
            // ready.
            if (URLUtil.isValidUrl(url)) {
                Glide.with(content).load(url)
                    .listener(TimeLabelLoadListener(url, holder)).dontAnimate().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(desiredWidth, desiredHeight).into(holder.imageView)
            } else if (!BitmapPool.isVideoPath(url)) {
                Glide.with(content).load(File(url)).dontAnimate().diskCacheStrategy(DiskCacheStrategy.RESOURCE).override(
                    desiredWidth,
                    desiredHeight
                ).into(holder.imageView)
            } else {
                Glide.with(content).load(File(url)).dontAnimate().override(
                    desiredWidth,
                    desiredHeight
                ).diskCacheStrategy(DiskCacheStrategy.RESOURCE).listener(
                    VideoTimeLabelLoadListener(url, holder)
                ).into(holder.imageView)
            }
        }
    }

    /**
     * Does nothing before attach. The first call creates the adapter and sets up the click,
     * layout, spacing and scroll handling; later calls only rebuild the list. Both paths then
     * attach or refresh the adapter and update the empty state.
     */
    private fun setupAdapter() {
        if (hostActivity == null) {
            return
        }
        if (isNull(adapter)) {
            // The adapter comes from the overridable createAdapter, which carries the tab, column
            // count, style and camera flag.
            adapter = createAdapter()

            val localList = ArrayList<MediaItem>()
            if (items != null) {
                localList.addAll(items)
            }
            // Leading placeholder entry unless the camera entry is hidden
            if (!adapter!!.hideCamera && (localList.size == 0 || localList[0] !is EmptyItem)) {
                localList.add(0, EmptyItem())
            }
            // Because items now includes the placeholder, updateEmptyState sees at least one entry
            // whenever the camera is shown, even with no media.
            items = localList

            adapter?.setData(localList)
            adapter?.setOnItemClickListener(object : ImageSelectorAdapter.OnItemClickListener {

                override fun onItemClick(v: View) {
                    if (recycleView == null) {
                        return
                    }
                    if (itemListener != null) {
                        // The item is found from the tapped view's holder; item!! throws if that
                        // holder has no item bound.
                        val holder = recycleView!!.getChildViewHolder(v) as MediaViewHolder
                        val item = holder.item
                        itemListener!!.onItemSelected(item!!, getTab())
                    }
                }

                override fun onCameraClick() {
                    if (itemListener != null) {
                        itemListener!!.onCameraClicked()
                    }
                }
            })
            val layoutManager = GridLayoutManager(hostActivity, columnCount)
            layoutManager.orientation = GridLayoutManager.VERTICAL
            // With three columns, a search item spans all 3 and every other item spans 1.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (adapter!!.isSearchItem(position)) {
                        layoutManager.spanCount
                    } else 1
                }
            }
            recycleView?.setLayoutManager(layoutManager)
            horizontalSpacing = resources.getDimensionPixelSize(R.dimen.image_selector_gridview_horizontalSpacing)
            // Added only on the branch that creates the adapter, so one decoration is attached to
            // each RecyclerView that gets a fresh adapter.
            recycleView?.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.set(0, 0, horizontalSpacing, horizontalSpacing)
                }
            })
            recycleView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Fires when scrolling changes state while the list cannot move further down;
                    // only a host that is an ImageSelectorWithLayout is told.
                    if (!recyclerView.canScrollVertically(1)) {
                        val activity = hostActivity
                        if (activity is ImageSelectorWithLayout) {
                            activity.onScrolledToBottom()
                        }
                    }
                }
            })
        } else {
            val localList = ArrayList<MediaItem>()
            if (items != null) {
                localList.addAll(items)
            }
            if (!adapter!!.hideCamera && (localList.size == 0 || localList[0] !is EmptyItem)) {
                localList.add(0, EmptyItem())
            }
            items = localList
            adapter?.setData(localList)
        }
        // The first time, the adapter is attached; after that, a full notifyDataSetChanged redraws
        // all rows.
        if (recycleView?.getAdapter() == null) {
            recycleView?.setAdapter(adapter as RecyclerView.Adapter<*>?)
        } else {
            adapter?.notifyDataSetChanged()
        }
        updateEmptyState()
    }

    private fun updateEmptyState() {
        // The empty view is shown only for tabs other than tab_all when the list is empty. The
        // unsplash branch sets only the icon and title, so the detail text keeps whatever it held
        // before.
        if ("tab_all" != tab && (items == null || items!!.size <= 0)) {
            if ("tab_image" == tab) {
                emptyIconText!!.setText(R.string.iconfont_photo_empaty)
                emptyTitleView!!.setText(R.string.grid_photo_empty_title)
                emptyDetailView!!.setText(R.string.grid_photo_empty_content)
            } else if ("tab_video" == tab) {
                emptyIconText!!.setText(R.string.iconfont_video_empaty)
                emptyTitleView!!.setText(R.string.grid_video_empty_title)
                emptyDetailView!!.setText(R.string.grid_video_empty_content)
            } else if ("tab_unsplash" == tab) {
                emptyIconText!!.setText(R.string.iconfont_photo_empaty)
                emptyTitleView!!.setText(R.string.cloud_common_load_failed)
            }
            recycleView!!.visibility = View.GONE
            emptyView!!.visibility = View.VISIBLE
        } else {
            emptyView!!.visibility = View.GONE
            recycleView!!.visibility = View.VISIBLE
        }
    }

    /**
     * setupAdapter reads hideCamera from the adapter returned here, so an override decides whether
     * the placeholder entry is added.
     */
    protected open fun createAdapter(): ImageSelectorAdapter {
        val adapter: ImageSelectorAdapter = if ("tab_all" == tab) {
            ImageSelectorGridFullAdapter(hostActivity, tab, Glide.with(this), columnCount, layoutStyle)
        } else {
            ImageSelectorGridFullAdapter(hostActivity!!, tab, Glide.with(this), columnCount, layoutStyle)
        }
        adapter.hideCamera = hideCamera
        return adapter
    }

    /**
     * With the host cleared, isHostReady is false and setupAdapter does nothing until the fragment
     * is attached again.
     */
    override fun onDetach() {
        hostActivity = null
        super.onDetach()
    }

    /**
     * Detaching the adapter drops its ties to the old view, and setting it to null makes the next
     * onViewCreated build a new adapter with its listeners on the new RecyclerView.
     */
    override fun onDestroyView() {
        if (recycleView != null) {
            recycleView!!.setTouchListener(null)
            recycleView!!.setAdapter(null)
            adapter = null
        }
        super.onDestroyView()
        clearCache()
    }

    fun setItemListener(itemListener: OnItemActionListener) {
        this.itemListener = itemListener
    }

    fun setTab(tab: String) {
        this.tab = tab
    }

    fun getTab(): String {
        return tab
    }

    /**
     * Does nothing when no adapter exists; otherwise it delegates to the adapter and redraws every
     * row.
     */
    fun clearUserData() {
        if (adapter != null) {
            adapter!!.clearDataByUser()
            adapter!!.notifyDataSetChanged()
        }
    }

    open fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }
}
