package com.bravonex.app.release

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.common.AppChannelUtils
import com.bravonex.app.grids.GridType
import com.bravonex.app.release.model.LayoutItem
import com.bravonex.app.release.model.LayoutStyle
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.resources.ResourceLockUtils
import kotlinx.coroutines.channels.Channel

class MoreLayoutAdapter(private val items: ArrayList<LayoutItem>,
        val clickChannel: Channel<LayoutItem>?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only the presence of a key matters. It stops a premium event from being logged again when
     * the same row is rebound while scrolling.
     */
    private val loggedKeys = mutableMapOf<String, Boolean>()  // set-like

    /**
     * Unknown view types get the image layout, so they still bind as image rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                LayoutStyle.ImageViewType.value -> {
                    ImageItemViewHolder(
                            LayoutInflater.from(parent.context).inflate(
                                    R.layout.more_layout_image_item,
                                    parent,
                                    false
                            )
                    )
                }
                LayoutStyle.HeaderViewType.value -> {
                    HeaderViewHolder(
                            LayoutInflater.from(parent.context).inflate(
                                    R.layout.more_layout_header_item,
                                    parent,
                                    false
                            )
                    )
                }
                else -> {
                    ImageItemViewHolder(
                            LayoutInflater.from(parent.context).inflate(
                                    R.layout.more_layout_image_item,
                                    parent,
                                    false
                            )
                    )
                }
            }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return when (val item = items[position]) {
            is LayoutItem.HeaderItem -> item.type.value
            is LayoutItem.ImageItem -> item.type.value
            else -> LayoutStyle.ImageViewType.value
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ImageItemViewHolder -> {
                // An image-layout holder given a non-image item returns here, leaving the recycled
                // holder's earlier content in place.
                val item = items[position] as? LayoutItem.ImageItem ?: return

                // This premium value is provisional; the tag branch below sets it again for every
                // item.
                holder.setDownloadBarVisible(item.loading)
                holder.setPremiumVisible(item.premium)

                val type = item.getPackValue()

                if (type == GridType.PACK_CUSTOM_SHAPE.value) {
                    val info = item.materialInfo
                    holder.loadImage(info?.bannerUrl ?: "")
                } else {
                    try {
                        val info = item.gridItemInfo
                        val url = info?.thumbPath ?: ""
                        val imageResId = if (!TextUtils.isEmpty(url) && url.startsWith(
                                        "drawable://")) {
                            val drawableName = url.replace("drawable://", "")
                            holder.itemView.context.resources.getIdentifier(drawableName, "drawable",
                                    holder.image.context.packageName)
                        } else {
                            0
                        }
                        if (imageResId != 0) {
                            holder.image.setImageDrawable(
                                    holder.itemView.context.resources.getDrawable(imageResId))
                        } else {
                            // Clearing to resource 0 keeps a recycled view from showing the
                            // previous row's thumbnail.
                            holder.image.setImageResource(0)
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }

                // Download-state rows always show the new tag and never the premium tag, whatever
                // their pack type.
                if (item.subType == LayoutStyle.DownloadState) {
                    holder.setPremiumVisible(false)
                    holder.setNewTagVisible (true)
                } else {
                    holder.setNewTagVisible (false)

                    // Shape packs are always premium. Custom-shape packs are premium only when
                    // ResourceLockUtils reports a subscription resource, and the tag stays hidden
                    // when materialInfo is null.
                    when (type) {
                        GridType.PACK_SHAPE.value -> {
                            holder.setPremiumVisible(true)

                            val info = item.gridItemInfo
                            if (info != null && !loggedKeys.containsKey(info.layoutId)) {
                                loggedKeys[info.layoutId] = true
                                PremiumPlanLog.logOperationDefault(1,
                                        48, info.layoutId,
                                        7,
                                        AppChannelUtils.getChannel())
                            }
                        }
                        GridType.PACK_CUSTOM_SHAPE.value -> {
                            holder.setPremiumVisible(false)

                            val info = item.materialInfo
                            if (info != null) {
                                if (ResourceLockUtils.isSubscriptionResource(info)) {
                                    holder.setPremiumVisible(true)
                                    if (!loggedKeys.containsKey(info.packageName)) {
                                        loggedKeys[info.packageName] = true
                                        PremiumPlanLog.logOperationDefault(
                                                1,
                                                48,
                                                info.packageName, 7,
                                                AppChannelUtils.getChannel())
                                    }
                                } else {
                                    holder.setPremiumVisible(false)
                                }
                            }
                        }
                        else -> {
                            holder.setPremiumVisible(false)
                        }
                    }
                }

                // trySend does not suspend: with a null channel nothing happens, and if the
                // channel cannot take the item, the tap is dropped.
                holder.setOnItemClick { clickChannel?.trySend(item) }
            }
            is HeaderViewHolder -> {

                // An image item bound to a header holder leaves the title as it was.
                when (val item = items[position]) {
                    is LayoutItem.HeaderItem -> {
                        holder.titleView?.text = item.title
                    }
                    is LayoutItem.ImageItem -> {
                    }
                }
            }
        }
    }

    /**
     * Treats anything that is not an ImageItem as a header, so the answer depends on the item's
     * class rather than on the type value that getItemViewType uses.
     */
    fun isHeader(position: Int): Boolean {
        val item = items[position]
        return item is LayoutItem.HeaderItem || item !is LayoutItem.ImageItem
    }
}
