/*
 * Handles a tap on the Social tab. A tap on an unselected tab marks it as selected, refreshes the
 * social list, hides the delete-done label, shows the social grid fragment and reports two
 * analytics events.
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
 * Social Tab 点击的 OnClickListener 类
 */
internal class SocialTabClickListener(
    private val view: ViewGroup,
    private val ctx: FragmentWatermark
) : View.OnClickListener {
    override fun onClick(it: View) {
        if (getSelectedView(ctx) != it) {
            isTabTarget(ctx, it)
            ctx.refreshTypeList(WaterMarkItemType.SOCIAL)
            view.findViewById<TextView>(R.id.wmDeleteDone).visibility = View.GONE
            // Throws if no SOCIAL fragment is registered; unlike the Logo tab, this lookup only
            // runs on a tap that changes tabs.
            ctx.showGridFragment(getFragmentsByType(ctx)[WaterMarkItemType.SOCIAL]!!)

            WatermarkEvent(
                GridSaveInfo.getEditType(ctx.activity, AppConfig.mode),
                CodeType.Basic.code, CodeType.Extended.code
            ).report()

            PremiumPlanLog.logOperationDefault(
                1, 64, "",
                99, AppChannelUtils.getChannel()
            )
        }
        // Runs on every tap, so a repeat tap on the selected tab still refreshes the delete button
        // for the social list.
        ctx.updateDeleteButtonVisibility(WaterMarkItemType.SOCIAL)
    }
}
