/*
 * Holds the text and mark views of a text watermark list row, found by id at construction, where
 * the main item's height is also set. bindText switches the row between showing the watermark text
 * and showing the add mark, and setOnClickAction sends row clicks to a caller's block.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravonex.app.R
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.isNull

class WatermarkTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var text: TextView
    lateinit var text2: TextView
    lateinit var bizText: TextView
    lateinit var bizText2: TextView
    lateinit var markText: TextView
    lateinit var wmDeleteMark: View
    lateinit var wmSpaceMark: View
    lateinit var wmPremium: View

    init {
        text = itemView.findViewById(R.id.wmText)
        text2 = itemView.findViewById(R.id.wmText2)
        bizText = itemView.findViewById(R.id.wmTextBiz)
        bizText2 = itemView.findViewById(R.id.wmTextBiz2)
        markText = itemView.findViewById(R.id.wmAddMark)
        wmDeleteMark = itemView.findViewById(R.id.wmDeleteMark)
        wmSpaceMark = itemView.findViewById(R.id.wmSpaceMark)
        wmPremium = itemView.findViewById(R.id.wmPremium)

        // The main item's layout height is set to 80 as converted by dpToPx, overriding the height
        // from the layout.
        val mainItem: View = itemView.findViewById(R.id.markItemMain)
        if (mainItem != null) {
            val lp = mainItem.layoutParams
            if (lp.isNull().not()) {
                lp.height = dpToPx(80)
            }
        }
    }

    fun bindText(txt: String?) {
        // Null or empty text hides all four text views and shows only the add mark.
        if (txt.isNullOrEmpty()) {
            text.visibility = View.GONE
            text2.visibility = View.GONE
            bizText.visibility = View.GONE
            bizText2.visibility = View.GONE
            markText.visibility = View.VISIBLE
        } else {
            // The same string goes into both text and text2, while bizText and bizText2 keep
            // whatever visibility they already had.
            text.text = txt
            text2.text = txt
            markText.visibility = View.GONE
        }
    }

    fun setOnClickAction(block: () -> Unit) {
        itemView.setOnClickListener {
            block()
        }
    }
}
