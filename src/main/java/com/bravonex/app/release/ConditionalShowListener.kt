/*
 * Logs a fixed PremiumPlanLog operation when its dialog is shown, unless it was built with
 * invalidLog set to true.
 */
package com.bravonex.app.release

import android.content.DialogInterface
import com.bravonex.baselib.gridlog.PremiumPlanLog

internal class ConditionalShowListener(private val invalidLog: Boolean) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        if (!invalidLog) {
            PremiumPlanLog.logOperation(1, 57, "", 99)
        }
    }
}
