/*
 * Logs one fixed PremiumPlanLog operation every time the dialog it is attached to is shown.
 */
package com.bravonex.app.release

import android.content.DialogInterface
import com.bravonex.baselib.gridlog.PremiumPlanLog

internal class DialogShowLogListener : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        PremiumPlanLog.logOperation(1, 60, "", 99)
    }
}
