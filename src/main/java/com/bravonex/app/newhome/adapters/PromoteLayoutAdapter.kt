/*
 * Feeds a RecyclerView of layout entries. Two fixed entries come first, followed by one cell per
 * PromoteLayoutInfo, so each position is two higher than its list index. Each bind sets the cell's
 * name, image and tag visibility. It also attaches a click handler that passes an item type, plus
 * the grid item for list entries, to the listener given to setListener. Binding a priced list
 * entry for a non-premium user logs it once per item id for the life of the adapter, tracked in
 * shownItemIds.
 */
package com.bravonex.app.newhome.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.newhome.cards.PromoteLayoutInfo
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.support.ifNotNull

class PromoteLayoutAdapter(private val promoteLayoutList: ArrayList<PromoteLayoutInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setListener is called; clicks before that do nothing because every handler
     * uses a safe call.
     */
    private var listener: OnItemClickListener? = null
    /**
     * Holds the ids already logged as seen. It lives as long as the adapter, so rebinding a
     * recycled cell never logs the same id twice, and it is never cleared.
     */
    private val shownItemIds = ArrayList<String>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createItemViewHolder builds every holder this adapter gets.
        bindItemViewHolder(holder as PromoteLayoutViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    private fun createItemViewHolder(parent: ViewGroup, viewType: Int): PromoteLayoutViewHolder {
        // Every position uses the same layout, so viewType is ignored.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.home_layout_item_item_layout, parent, false)
        return PromoteLayoutViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The two fixed entries are counted on top of the list, so an empty list still shows two
        // cells, and a list of 3 gives a count of 5.
        return promoteLayoutList.size + 2
    }

    private fun bindItemViewHolder(holder: PromoteLayoutViewHolder, position: Int) {
        // Each branch sets a new click handler and both tags on every bind, because a recycled
        // holder keeps the handler and visibility from its previous position.
        when (position) {
            0 -> {
                holder.name.text = TheApplication.getAppContext().getResources().getString(R.string.intl_function_name_scrapbook)
                holder.image.setImageResource(R.drawable.home_layouts_scrapbook)
                holder.clickArea.setOnClickListener {
                    listener?.onItemClick(1)
                }
                holder.hot_tag.visibility = View.GONE
                holder.premium_tag.visibility = View.GONE
            }
            1 -> {
                holder.name.text = TheApplication.getAppContext().getResources().getString(R.string.layout_heart)
                holder.image.setImageResource(R.drawable.home_layout_hearts)
                holder.clickArea.setOnClickListener {
                    listener?.onItemClick(2)
                }
                holder.hot_tag.visibility = View.VISIBLE
                holder.premium_tag.visibility = View.GONE
            }
            else -> {
                // Position 2 maps to list index 0; for a list of 3, positions 2 to 4 read indices
                // 0 to 2.
                if (promoteLayoutList.size > position - 2) {
                    // An entry without a grid item leaves the holder showing whatever it was last
                    // bound to.
                    promoteLayoutList.get(position - 2).gridItemInfo.ifNotNull { gridItemInfo ->
                        holder.name.text = promoteLayoutList.get(position - 2).name
                        holder.image.setImageResource(promoteLayoutList.get(position - 2).previewResourceId)
                        // A price above zero marks the entry with the premium tag.
                        holder.premium_tag.setVisibility(if (gridItemInfo.getPrice() > 0) View.VISIBLE else View.GONE)
                        holder.hot_tag.visibility = View.GONE
                        holder.clickArea.setOnClickListener {
                            listener?.onItemClick(3, gridItemInfo)
                        }

                        // logging for free user to see premium goodies
                        if (gridItemInfo.getPrice() > 0 && !IabUtils.isPremiumUser() && !shownItemIds.contains(gridItemInfo.getId())) {
                            // Passes the item id with fixed byte codes; storing the id next keeps
                            // later binds from logging it again.
                            PremiumPlanLog.logOperation(1.toByte(), 70.toByte(),
                                gridItemInfo.getId(), 99.toByte())
                            shownItemIds.add(gridItemInfo.getId())
                        }
                    }
                }
            }
        }
    }

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Only type 3 supplies a grid item; the fixed entries rely on the null default.
     */
    interface OnItemClickListener {
        /**
         * itemType:
         *  1 -> scrapbook
         *  2 -> hearts
         *  3 -> promotedLayouts
         */
        fun onItemClick(itemType: Int, gridItemInfo: GridItemInfo? = null)
    }

}
