/*
 * Holds the views of a text watermark list row drawn by a TextItemView, found by id at
 * construction. setMarkVisible shows the add mark only when the given text is null or empty, and
 * setOnClickAction sends clicks on the whole row to a caller's block.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravonex.app.R
import com.bravonex.app.release.text.TextItemView

class WatermarkTextItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var markText: TextView
    lateinit var wmDeleteMark: View
    lateinit var wmSpaceMark: View
    lateinit var wmPremium: View
    lateinit var textItemView: TextItemView

    init {
        markText = itemView.findViewById(R.id.wmAddMark)
        wmDeleteMark = itemView.findViewById(R.id.wmDeleteMark)
        wmSpaceMark = itemView.findViewById(R.id.wmSpaceMark)
        wmPremium = itemView.findViewById(R.id.wmPremium)
        textItemView = itemView.findViewById(R.id.textItemView)
    }

    fun setMarkVisible(txt: String?) {
        // Text made only of spaces, such as "  ", is not empty, so it hides the mark.
        if (txt.isNullOrEmpty()) {
            markText.visibility = View.VISIBLE
        } else {
            markText.visibility = View.GONE
        }
    }

    fun setOnClickAction(block: () -> Unit) {
        itemView.setOnClickListener {
            block()
        }
    }
}
