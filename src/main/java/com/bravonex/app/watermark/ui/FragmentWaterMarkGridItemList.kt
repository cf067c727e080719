/*
 * Shows one category of watermark items in a two-column grid and passes the user's clicks and
 * deletions on through channels. Coroutines on a main-thread scope are started in onCreate and
 * cancelled in onDestroy. One of them reads actionChannel: Start redraws the grid, and End reloads
 * the list for dataType from the shared WaterMarkViewModel, then reports the matching ItemType on
 * materialChannel. Another reads deleteEvents and clears the deleted item's content in both the
 * view model and the adapter, and a purchase-state observer sends End when premium status changes.
 */
package com.bravonex.app.watermark.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.iab.IabPurchaseState
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.watermark.config.CustomItem
import com.bravonex.app.watermark.config.DividerItem
import com.bravonex.app.watermark.config.HeaderItem
import com.bravonex.app.watermark.config.ImageItem
import com.bravonex.app.watermark.config.ItemBase
import com.bravonex.app.watermark.config.ItemType
import com.bravonex.app.watermark.config.ShapeItem
import com.bravonex.app.watermark.config.TemplateItem
import com.bravonex.app.watermark.mode.Alignment
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.support.ifNotNull
import com.bravonex.baselib.iab.IabStateHolder
import com.bravonex.baselib.runIfNotNull
import com.bravonex.baselib.support.IntFragmentArg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope by handing out scope's context, so launch calls here run on the main
 * dispatcher and stop when onDestroy cancels scope.
 */
class FragmentWaterMarkGridItemList : CommonBaseFragment(), CoroutineScope {

    companion object {
        /**
         * Attaches an empty arguments Bundle; dataType is not given here and is assigned on the
         * returned instance.
         */
        fun newInstance(): FragmentWaterMarkGridItemList {
            val fragment = FragmentWaterMarkGridItemList()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = MainScope()
    var dataType by IntFragmentArg()
    /**
     * Conflated: if the adapter sends several clicks before one is received, only the latest is
     * kept.
     */
    var clickEvents: Channel<Pair<Int, ItemBase?>> = Channel(Channel.CONFLATED)
    /**
     * Rendezvous channel: the adapter's send suspends until monitorDelete takes the event. The
     * pair holds the adapter position and the item, and the private setter keeps the adapter and
     * the consumer on one instance.
     */
    var deleteEvents: Channel<Pair<Int, ItemBase?>> = Channel()
        private set
    private lateinit var recyclerView: RecyclerView
    private var viewModel: WaterMarkViewModel? = null
    private var adapter: WatermarkAdapter? = null
    /**
     * Holds the view model's own list for dataType, not a copy; saveItems passes it back and the
     * hasDeletable properties scan it.
     */
    private var items: ArrayList<out ItemBase>? = null
    /**
     * Read once when the monitorEvents coroutine launched in onCreate starts; if it is still null
     * then, no action is ever handled.
     */
    var actionChannel: Channel<Alignment>? = null
    private var purchase: IabPurchaseState? = null
    private var premium: Boolean = false
    /**
     * Receives the ItemType of the list after each load.
     */
    var materialChannel: Channel<ItemType>? = null
    private var viewCache: HashMap<Int, View>? = null
    /**
     * One shared instance, so deselectAll removes exactly the row selectAll added; as a
     * DividerItem it spans both grid columns.
     */
    private val placeholderItem = DividerItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        monitorPurchase()
        scope.launch { monitorEvents() }
        scope.launch { monitorDelete() }
    }

    private fun monitorPurchase() {
        // Seeds premium with the current value so the observer reacts only to a real change: false
        // then true sends one End, while repeated false updates send nothing.
        purchase = IabStateHolder.getState().value
        premium = IabUtils.isPremiumUser()
        IabStateHolder.getState().observe(
                this, Observer {
            purchase = it
            // Reload the list when the premium state changed
            if (premium != IabUtils.isPremiumUser()) {
                actionChannel?.trySend(Alignment.End)
            }
            premium = IabUtils.isPremiumUser()
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? FragmentActivity)?.let {
            // Taken from the activity, so sibling fragments share one WaterMarkViewModel; it stays
            // null if the host is not a FragmentActivity, and every viewModel call then does
            // nothing.
            viewModel = ViewModelProviders.of(it).get(WaterMarkViewModel::class.java)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_water_mark_grid_list_layout, container, false)
        initViews(layout)
        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the first load through monitorEvents rather than calling loadWaterMarkList
        // directly, so loads always run on that one consumer coroutine.
        scope.launch { actionChannel?.send(Alignment.End) }
    }

    // Clears the content of a deleted item in the view model and in the adapter
    private fun monitorDelete() {
        // Only deleteEvents is drained here; clickEvents is handed to the adapter but is never
        // read in this class. The loop suspends until a (rendezvous) event is sent and ends only
        // when the channel is closed or the scope is cancelled.
        scope.launch {
            for (event in deleteEvents) {
                event.let {
                    // it.first is the adapter position; that row is cleared only if the item there
                    // still has the same id, so a stale position leaves a different item
                    // untouched.
                    val item = it.second
                    when {
                        item is ImageItem -> {
                            viewModel?.updateLogoItem(item.getId())
                            adapter?.items?.getOrNull(it.first)?.let { any ->
                                if (any.getId() == item.getId()) {
                                    (any as? ImageItem)?.let { item ->
                                        item.setImagePath("")
                                        item.setThumbImagePath("")
                                        item.setLocalResId(0)

                                        if (item.getId() == 5100) {
                                            item.setId(5101)
                                        }
                                    }
                                }
                            }
                            // Runs even if no row matched, so the grid redraws after every delete.
                            adapter?.notifyDataSetChanged()
                        }
                        // Same order as for ImageItem: view model first, then the matching adapter
                        // row; a ShapeItem loses its name and thumbnail.
                        item is ShapeItem -> {
                            viewModel?.updateTextNameItem(item.getId())
                            adapter?.items?.getOrNull(it.first)?.let { any ->
                                if (any.getId() == item.getId()) {
                                    (any as? ShapeItem)?.let { item ->
                                        item.setName("")
                                        item.setThumbImagePath("")
                                    }
                                }
                            }
                            adapter?.notifyDataSetChanged()
                        }
                        // A TemplateItem only loses its name; events carrying any other item type,
                        // or null, are taken off the channel and ignored.
                        item is TemplateItem -> {
                            viewModel?.updateSocialItem(item.getId())
                            adapter?.items?.getOrNull(it.first)?.let { any ->
                                if (any.getId() == item.getId()) {
                                    (any as? TemplateItem)?.let { item ->
                                        item.setName("")
                                    }
                                }
                            }
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    private suspend fun monitorEvents() {
        actionChannel?.let { channel ->
            for (event in channel) {
                // Events that arrive while isUnavailable() is true are dropped, not kept for
                // later.
                if (!isUnavailable()) {
                    when (event) {
                        Alignment.Start -> notifyAdapter()
                        Alignment.End -> loadWaterMarkList()
                    }
                }
            }
        }
    }

    /** Whether the loaded list holds a logo the user added (one with an image file): those can be deleted. */
    val hasDeletableLogo: Boolean
        get() = items?.any { it is ImageItem && it.getImagePath().isNotEmpty() } == true

    /** Whether the loaded list holds a name the user entered: those can be deleted. */
    val hasDeletableName: Boolean
        get() = items?.any { it is ShapeItem && it.getName().isNotEmpty() } == true

    /**
     * Always returns true; switches the adapter to selection mode and adds the shared placeholder
     * row.
     */
    fun selectAll(): Boolean {
        adapter?.setSelectionMode(true)
        adapter?.addItem(placeholderItem)
        adapter?.notifyDataSetChanged()
        return true
    }

    fun deselectAll() {
        adapter?.setSelectionMode(false)
        adapter?.removeItem(placeholderItem)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Maps dataType back to an ItemType; any value other than these four falls back to Resource.
     */
    private fun typeFromId(id: Int): ItemType {
        return when (id) {
            ItemType.Resource.value -> ItemType.Resource
            ItemType.Frame.value -> ItemType.Frame
            ItemType.Image2.value -> ItemType.Image2
            ItemType.Animation2.value -> ItemType.Animation2
            else -> ItemType.Resource
        }
    }

    private fun notifyAdapter() {
        adapter?.notifyDataSetChanged()
    }

    private fun loadWaterMarkList() {
        var list: ArrayList<out ItemBase>? = null
        var isHasReward = false
        // Image2 and Animation2 also set a reward flag for non-premium users, and Resource and
        // Frame never do. Any other dataType leaves list null, so the grid is unchanged but
        // materialChannel still receives Resource.
        when (dataType) {
            ItemType.Resource.value -> {
                list = viewModel?.waterMarkItems
            }
            ItemType.Frame.value -> {
                list = viewModel?.nameItems
            }
            ItemType.Image2.value -> {
                list = viewModel?.logoItems
                if (!IabUtils.isPremiumUser()) {
                    isHasReward = true
                }
            }
            ItemType.Animation2.value -> {
                list = viewModel?.socialItems
                if (!IabUtils.isPremiumUser()) {
                    isHasReward = true
                }
            }
        }

        list?.let {
            // The adapter gets a shallow copy: adding or removing rows there, like the
            // placeholder, leaves the view model list as it is, but clearing an item's fields also
            // shows in items, since both lists hold the same objects.
            val itemList = ArrayList(it)
            val hasReward = isHasReward

            adapter.runIfNotNull {
                adapter = WatermarkAdapter(ArrayList(), clickEvents, deleteEvents, viewModel)
            }
            adapter?.items = itemList
            // Set again on every load so the RecyclerView binds to the current adapter and its new
            // items.
            recyclerView.adapter = adapter
            items = it
        }

        // trySend never suspends; if materialChannel cannot take the value right away, it is
        // dropped.
        scope.launch {
            materialChannel?.trySend(typeFromId(
                dataType
            ))
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    @Suppress("UNCHECKED_CAST")
    fun saveItems() {
        // Resource lists are never saved. The casts are unchecked, so a list holding other item
        // types is not rejected here.
        when (dataType) {
            ItemType.Frame.value -> items?.let {
                viewModel?.saveTextNameItems(it as ArrayList<CustomItem>)
            }
            ItemType.Animation2.value -> items?.let {
                viewModel?.saveSocialItems(it as ArrayList<TemplateItem>)
            }
            ItemType.Image2.value -> items?.let {
                viewModel?.saveLogoItems(it as ArrayList<ImageItem>)
            }
        }
    }

    fun initViews(layout: View) {
        recyclerView = layout.findViewById(R.id.watermarks)
        // context!! throws if the fragment is not attached; the decoration holds the fragment only
        // weakly.
        recyclerView.addItemDecoration(ItemOffsetDecoration(context!!, WeakReference(this)))
        recyclerView.setHasFixedSize(true)
        // Two columns, and most items take one span, so two of them sit side by side.
        val layoutManager = GridLayoutManager(activity, 2)
        // viewModel is normally set by now, because onAttach runs before onCreateView.
        adapter = WatermarkAdapter(ArrayList(), clickEvents, deleteEvents, viewModel)
        recyclerView.adapter = adapter
        // Headers and dividers take the full row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Example: a header returns 2 and fills its row alone, then the next two images
                // return 1 each and share the row after it.
                when (adapter?.getItem(position)) {
                    is HeaderItem -> return 2
                    is DividerItem -> return 2
                    else -> return 1
                }
            }
        }
        recyclerView.layoutManager = layoutManager
    }

    fun isSelectable(): Boolean {
        return true
    }

    fun isDeletable(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the view cache is cleared; the adapter and the coroutines live on until onDestroy.
        clearViewCache()
    }

    override fun onDestroy() {
        // Cancelling the scope ends the monitorEvents and monitorDelete loops; the channels
        // themselves are not closed here.
        scope.cancel()
        super.onDestroy()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Gives each cell 5dp on the left, right and bottom and nothing on top; the one exception is a
     * 1dp bottom gap in selection mode.
     */
    private class ItemOffsetDecoration(
            private val context: Context,
            private val ref: WeakReference<FragmentWaterMarkGridItemList>
    ) : RecyclerView.ItemDecoration() {

        fun getFragmentRef(): WeakReference<FragmentWaterMarkGridItemList> {
            return ref
        }

        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
        ) {
            parent.adapter?.let { adapter ->
                if (adapter !is WatermarkAdapter) return

                // Stays Resource, which uses the 5dp spacing, when the fragment has already been
                // collected.
                var type: ItemType = ItemType.Resource
                ref.get().ifNotNull {
                    type = getFragmentRef().get()!!.typeFromId(getFragmentRef().get()!!.dataType)
                }
                when (type) {
                    is ItemType.Animation2 -> outRect.set(dpToPx(5), 0, dpToPx(5), dpToPx(5))
                    is ItemType.Resource -> outRect.set(dpToPx(5), 0, dpToPx(5), dpToPx(5))
                    else -> if (adapter.isSelectionMode()) {
                        outRect.set(dpToPx(5), 0, dpToPx(5), dpToPx(1))
                    } else {
                        outRect.set(dpToPx(5), 0, dpToPx(5), dpToPx(5))
                    }
                }
            }
        }
    }
}
