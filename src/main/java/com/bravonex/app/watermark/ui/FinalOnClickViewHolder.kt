package com.bravonex.app.watermark.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * bind click event for itemView of [RecyclerView.ViewHolder] for kotlin.
 */
class FinalOnClickViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * equal to `itemView.setOnClickListener`.
     *
     * how to use?
     * fake code:
     *
     * onBindViewHolder(holder: FinalOnClickViewHolder, position: Int) {
     *     holder.bindClick {
     *         // handle the click, e.g. with `holder.adapterPosition`
     *     }
     * }
     *
     */
    fun bindClick(block: () -> Unit) {
        // Each call replaces the itemView's listener, so rebinding a recycled holder cannot keep a
        // stale block alongside the new one.
        this.itemView.setOnClickListener(FinalOnClickViewHolderListener(block))
    }
}
