package com.bravonex.app.watermark.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * bind click event for itemView of [RecyclerView.ViewHolder] for kotlin.
 */
open class OnClickViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * equal to `itemView.setOnClickListener`.
     *
     * how to use?
     * fake code:
     *
     *     holder.bindClick {
     *         // handle the click, e.g. with `holder.adapterPosition`
     *     }
     */
    fun bindClick(block: () -> Unit) {
        // A new listener replaces any earlier one, so calling this again in a rebind drops the
        // previous block.
        this.itemView.setOnClickListener(OnClickViewHolderListener(block))
    }
}
