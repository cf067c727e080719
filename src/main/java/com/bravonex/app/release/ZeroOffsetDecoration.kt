/*
 * A RecyclerView decoration that adds no spacing, because each item's offsets are set to zero on
 * all four sides.
 */
package com.bravonex.app.release

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * ItemDecoration that always applies zero offsets.
 */
internal class ZeroOffsetDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 0)
    }
}
