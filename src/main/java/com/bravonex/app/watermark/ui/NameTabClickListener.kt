/*
 * Handles a tap on the Name tab in the same way as the other tab listeners. A tap on an unselected
 * tab marks it as selected, refreshes the name list, hides the delete-done label, shows the name
 * grid and reports two analytics events.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravonex.app.R
import com.bravonex.app.common.AppChannelUtils
import com.bravonex.app.common.AppConfig
import com.bravonex.app.infoc.gridplus.GridSaveInfo
import com.bravonex.app.watermark.config.WaterMarkItemType
import com.bravonex.baselib.m.codes.CodeType
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.gridlog.WatermarkEvent

/**
 * Name Tab 点击的 OnClickListener 类
 */
internal class NameTabClickListener(
    private val view: ViewGroup,
    private val ctx: FragmentWatermark
) : View.OnClickListener {
    override fun onClick(it: View) {
        // Fetched before the selection check, so a missing NAME fragment throws on any tap.
        val listId = getFragmentsByType(ctx)[WaterMarkItemType.NAME]!!
        if (getSelectedView(ctx) != it) {
            isTabTarget(ctx, it)
            ctx.refreshTypeList(WaterMarkItemType.NAME)
            view.findViewById<TextView>(R.id.wmDeleteDone).visibility = View.GONE
            ctx.showGridFragment(listId)

            WatermarkEvent(
                GridSaveInfo.getEditType(ctx.activity, AppConfig.mode),
                CodeType.Basic.code, CodeType.Plus.code
            ).report()

            PremiumPlanLog.logOperationDefault(
                1, 36, "",
                99, AppChannelUtils.getChannel()
            )
        }

        // Outside the check, so a repeat tap on the selected tab still refreshes the delete
        // button.
        ctx.updateDeleteButtonVisibility(WaterMarkItemType.NAME)
    }
}
