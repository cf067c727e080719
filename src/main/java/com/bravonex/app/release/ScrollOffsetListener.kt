/*
 * Adds each vertical scroll step's dy to the shared FragmentTextTemplate.scrollOffset, which the
 * list-building functions reset to zero when they jump to the top.
 */
package com.bravonex.app.release

import androidx.recyclerview.widget.RecyclerView

class ScrollOffsetListener internal constructor() : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        FragmentTextTemplate.scrollOffset += dy
    }
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }
}
