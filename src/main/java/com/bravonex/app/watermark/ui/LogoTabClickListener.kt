/*
 * Handles a tap on the Logo tab of the watermark screen. A tap on a tab that is not already
 * selected marks it as the selected tab, refreshes the logo list, hides the delete-done label,
 * shows the logo grid fragment and reports two analytics events.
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
 * Logo Tab 点击的 OnClickListener 类
 */
internal class LogoTabClickListener(
    private val view: ViewGroup,
    private val ctx: FragmentWatermark
) : View.OnClickListener {
    override fun onClick(it: View) {
        // The lookup runs before the selection check, so a missing LOGO entry throws even when the
        // tab is tapped again.
        val listSogo = getFragmentsByType(ctx)[WaterMarkItemType.LOGO]!!
        if (getSelectedView(ctx) != it) {
            isTabTarget(ctx, it)
            ctx.refreshTypeList(WaterMarkItemType.LOGO)
            view.findViewById<TextView>(R.id.wmDeleteDone).visibility = View.GONE
            ctx.showGridFragment(listSogo)

            WatermarkEvent(
                GridSaveInfo.getEditType(ctx.activity, AppConfig.mode),
                CodeType.Basic.code, CodeType.Express.code
            ).report()

            PremiumPlanLog.logOperationDefault(
                1, 45, "",
                99, AppChannelUtils.getChannel()
            )
        }
        // Runs on every tap, including a repeat tap on the already selected tab, so the delete
        // button always matches the logo list.
        ctx.updateDeleteButtonVisibility(WaterMarkItemType.LOGO)
    }
}
