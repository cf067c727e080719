/*
 * Builds a horizontally scrolling row of 50 dp thumbnails, one per border list entry in list
 * order, with the collage's current shape at full opacity and the rest at 0.6. A tap hands the
 * entry's index to the current editor and moves the full-opacity mark to that thumbnail, unless
 * the host is not an EditorActivity or the editor is busy.
 */
package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.PatternRegistry
import com.bravonex.baselib.dpToPx

/**
 * The border panel of the background tools: the border shapes of PatternRegistry in palette
 * order; a tap gives the collage that shape (BackgroundEditor.setShape takes the palette index).
 */
class FragmentBorder : CommonBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val row = LinearLayout(inflater.context)
        val size = dpToPx(50)
        PatternRegistry.getBorderList().forEachIndexed { index, item ->
            val thumb = ImageView(inflater.context)
            // A null entry leaves its thumbnail empty but still takes its index, so positions stay
            // aligned with the list.
            item?.let { thumb.setImageResource(it.thumbId) }
            thumb.isSelected = index == ImageContainer.getInstance().bgShapeIndex
            thumb.alpha = if (thumb.isSelected) 1f else 0.6f
            thumb.setOnClickListener {
                val editor = activity as? EditorActivity ?: return@setOnClickListener
                if (editor.isBusy) return@setOnClickListener
                editor.currentEditor.setShape(index)
                // Child i of the row is entry i because thumbnails are added in list order; a tap
                // changes only alpha.
                for (i in 0 until row.childCount) {
                    row.getChildAt(i).alpha = if (i == index) 1f else 0.6f
                }
            }
            row.addView(thumb, LinearLayout.LayoutParams(size, size))
        }
        return HorizontalScrollView(inflater.context).apply { addView(row) }
    }
}
