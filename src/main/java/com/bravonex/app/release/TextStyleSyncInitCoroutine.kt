/*
 * Shows the style tab: highlights TAB_STYLE1, resets the grid to two spaced columns, builds the
 * style list with fonts queued and thumbnails assigned, then reloads the adapter with the current
 * selection and scrolls to the top.
 */
package com.bravonex.app.release

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.baselib.gridlog.TextEvent

fun syncTextStyles(view: View, fragment: FragmentTextTemplate) = with(fragment) {
    highlightTab(FragmentTextTemplate.TAB_STYLE1)
    removeItemDecorations()
    view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
        ?.layoutManager = GridLayoutManager(activity, 2)
    view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
        ?.addItemDecoration(FragmentTextTemplate.TextTemplateSpacingDecoration(view.context!!, FragmentTextTemplate.TAB_STYLE1))

    // The loop below indexes textStyleThumbList by position, so it needs at least as many entries
    // as this list; a null list skips the loop and null goes to the adapter.
    var items = buildTextTemplateList()
    // Queue each style's font for download (the rows show it once it is in) and assign its thumbnail
    items?.forEachIndexed { index, item -> fontChannel.trySend(item.attrib.fontFamily); item.index = FragmentTextTemplate.textStyleThumbList[index] }

    adapter?.setItems(items)
    adapter?.selectedUid = selectedItemUid
    adapter?.notifyDataSetChanged()
    // Reset alongside scrolling to position 0 so the accumulated offset starts from the top again.
    FragmentTextTemplate.scrollOffset = 0
    view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
        ?.scrollToPosition(0)
    TextEvent.logAct(15.toByte(), 1.toByte(), fromSource)
}
