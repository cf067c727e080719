/*
 * Holds the views of an image watermark list row, looked up by id once when the holder is built,
 * and sends clicks on the whole row to a block the caller supplies.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bravonex.app.R

class WatermarkImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var image: ImageView
    lateinit var wmDeleteMark: View
    lateinit var wmSpaceMark: View
    lateinit var wmPremium: View

    init {
        image = itemView.findViewById(R.id.image)
        wmDeleteMark = itemView.findViewById(R.id.wmDeleteMark)
        wmSpaceMark = itemView.findViewById(R.id.wmSpaceMark)
        wmPremium = itemView.findViewById(R.id.wmPremium)
    }

    /**
     * Each call replaces the row's earlier click listener, so only the latest block runs.
     */
    fun setOnClickAction(block: () -> Unit) {
        itemView.setOnClickListener {
            block()
        }
    }
}
