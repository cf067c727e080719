/*
 * Feeds a list of HomeSnsCallback cards to a RecyclerView and exposes the same list to the video
 * autoplay helper through VideoListAdapter. Each card gives its own layout id, which serves both
 * as the view type and as the resource inflated for it, and each card binds its own holder.
 * setItems replaces the list but does not notify observers, so the caller must call
 * notifyDataSetChanged afterwards. Bound cards and attached holders are recorded by the card's
 * count value.
 */
package com.bravonex.app.newhome

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.collection.SparseArrayCompat
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.newhome.cards.HomeSnsCallback
import com.bravonex.baselib.common.BaseViewHolder
import com.bravonex.baselib.sns.player.list.item.ShareCallback
import com.bravonex.cloudlib.sns.videolist.autoplay.adapter.VideoListAdapter

class HomeAdapter(context: Context) : RecyclerView.Adapter<BaseViewHolder>(), VideoListAdapter {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val items: ArrayList<HomeSnsCallback> = ArrayList()
    /**
     * Count values of cards whose holders have attached to the window, filled by
     * trackAttachedHolder.
     */
    private val attachedIds = HashSet<Int>()
    /**
     * Cards keyed by their count value, written on each bind, so a later card with the same count
     * replaces the earlier one.
     */
    private val itemsById = SparseArrayCompat<HomeSnsCallback>()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return onCreateHolder(parent, viewType)
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        trackAttachedHolder(holder)
    }

    /**
     * An empty collection is ignored and the current cards stay in place, so the list can't be
     * cleared through this method.
     */
    fun setItems(items: Collection<HomeSnsCallback>) {
        if (items.isEmpty()) {
            return
        }
        this.items.clear()
        this.items.addAll(items)
    }

    /**
     * Returns null for positions at or past the end. Negative positions aren't checked here and
     * make ArrayList.get throw, so callers check for them first.
     */
    fun getItemAt(position: Int): HomeSnsCallback? {
        if (items.size <= position) {
            return null
        }
        return items.get(position)
    }

    fun onCreateHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // The view type is used directly as the layout resource to inflate, so each item's
        // layout id must be a layout resource.
        val itemView = inflater.inflate(viewType, parent, false)
        return BaseViewHolder(itemView)
    }

    fun bindItem(holder: BaseViewHolder, position: Int) {
        // RecyclerView binds only positions below getItemCount, so the assertion holds unless the
        // list changed without a notify.
        val item = getItemAt(position)!!
        item.bindItem(holder, position)
        itemsById.put(item.count, item)
    }

    fun trackAttachedHolder(holder: BaseViewHolder) {
        // adapterPosition is NO_POSITION (-1) while the holder's position is pending, which the
        // range check below rejects along with stale positions past the end.
        val adapterPosition = holder.adapterPosition
        val itemCount = itemCount
        if (adapterPosition < 0 || itemCount <= adapterPosition) {
            return
        }
        val item = getItemAt(holder.adapterPosition)
        if (item != null) {
            attachedIds.add(item.count)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The item's layout id doubles as its view type and is passed straight to the inflater.
        val item = getItemAt(position)!!
        return item.layoutId
    }

    /**
     * Returns the card only when it also implements ShareCallback. Negative positions, positions
     * past the end and other card types all give null.
     */
    override fun getShareCallback(position: Int): ShareCallback? {
        if (position < 0) {
            return null
        }
        when (val homeCallback = this.getItemAt(position)) {
            is ShareCallback -> return homeCallback
        }
        return null
    }

    /**
     * Every card counts toward the autoplay helper's item count, video or not.
     */
    override fun getVideoItemCount(): Int {
        return getItemCount()
    }


}
