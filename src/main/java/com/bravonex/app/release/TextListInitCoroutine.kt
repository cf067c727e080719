/*
 * Resets the shared template grid to two spaced columns, loads the refreshed template items,
 * reapplies the fragment's selected uid, returns to the top and logs the view, all within the
 * fragment's scope through with.
 */
package com.bravonex.app.release

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.common.AppChannelUtils
import com.bravonex.app.release.text.TextTemplateViewModel
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.gridlog.TextEvent

fun initTextList(view: View, fragment: FragmentTextTemplate) = with(fragment) {
    // Must come before addItemDecoration below, which adds to any decorations the list already
    // has.
    removeItemDecorations()
    view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
        ?.layoutManager = GridLayoutManager(activity, 2)
    view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
        ?.addItemDecoration(FragmentTextTemplate.TextTemplateSpacingDecoration(view.context!!, FragmentTextTemplate.TAB_STYLE1))

    var items = TextTemplateViewModel.refreshTemplateItems(view.context!!)
    adapter?.setItems(items)
    adapter?.selectedUid = selectedItemUid
    adapter?.notifyDataSetChanged()
    // Zeroed with the jump to position 0 so ScrollOffsetListener's running total matches the
    // list's top again.
    FragmentTextTemplate.scrollOffset = 0
    view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
        ?.scrollToPosition(0)

    PremiumPlanLog.logOperationDefault(1.toByte(), 90.toByte(), "", 99.toByte(), AppChannelUtils.getChannel())
    TextEvent.logAct(16.toByte(), 1.toByte(), fromSource)
}
