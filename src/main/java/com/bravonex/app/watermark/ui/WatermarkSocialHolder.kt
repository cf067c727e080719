/*
 * Holds the delete, space and premium marks and the social watermark view of one list row, all
 * looked up by id once at construction, and sends row clicks to a caller's block.
 */
package com.bravonex.app.watermark.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.bravonex.app.R

class WatermarkSocialHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var wmDeleteMark: View
    lateinit var wmSpaceMark: View
    lateinit var wmPremium: View
    lateinit var waterMarkSocialView: WaterMarkSocialView

    init {
        wmDeleteMark = itemView.findViewById(R.id.wmDeleteMark)
        wmSpaceMark = itemView.findViewById(R.id.wmSpaceMark)
        wmPremium = itemView.findViewById(R.id.wmPremium)
        waterMarkSocialView = itemView.findViewById(R.id.wmSocialView)
    }

    /**
     * A later call replaces the earlier listener on the row.
     */
    fun setOnClickAction(block: () -> Unit) {
        itemView.setOnClickListener {
            block()
        }
    }
}
