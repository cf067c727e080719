/*
 * Handles a tap on the Original tab. Only a tap on a tab that is not yet selected does anything:
 * it marks the tab, refreshes the original list, hides the delete-done label, shows the grid and
 * reports one analytics event.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.infoc.gridplus.GridSaveInfo
import com.bravonex.app.watermark.config.WaterMarkItemType
import com.bravonex.baselib.m.codes.CodeType
import com.bravonex.baselib.gridlog.WatermarkEvent

/**
 * 原版 Tab 点击的 OnClickListener 类
 */
internal class OriginalTabClickListener(
    private val view: ViewGroup,
    private val ctx: FragmentWatermark
) : View.OnClickListener {
    override fun onClick(it: View) {
        if (getSelectedView(ctx) != it) {
            isTabTarget(ctx, it)
            ctx.refreshTypeList(WaterMarkItemType.ORIGINAL)
            view.findViewById<TextView>(R.id.wmDeleteDone).visibility = View.GONE
            ctx.showGridFragment(getFragmentsByType(ctx)[WaterMarkItemType.ORIGINAL]!!)
            // Unlike the Logo, Name and Social tabs, this refresh sits inside the check, so a
            // repeat tap leaves the delete button as it is.
            ctx.updateDeleteButtonVisibility(WaterMarkItemType.ORIGINAL)

            WatermarkEvent(
                GridSaveInfo.getEditType(ctx.activity, AppConfig.mode),
                CodeType.Basic.code, CodeType.Trial.code
            ).report()
        }
    }
}
