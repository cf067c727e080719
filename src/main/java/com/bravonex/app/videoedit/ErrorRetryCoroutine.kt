/*
 * Handles an editor error in one of two ways. When reportAndExit is set, it reports a debug event
 * carrying the device model and returns straight to the image selector. Otherwise it shows the
 * same common dialog as showErrorDialog, where a click returns to the image selector and dismisses
 * the dialog.
 */
package com.bravonex.app.videoedit

import android.content.DialogInterface
import android.os.Build
import com.bravonex.app.common.CommonDialogs
import com.bravonex.baselib.gridlog.DebugEvent

internal fun errorRetry(activity: VideoEditActivity, reportAndExit: Boolean) {
    if (reportAndExit) {
        // Every argument except Build.MODEL is fixed, so reports from this path differ only by
        // device model.
        DebugEvent(
            1,
            1,
            0,
            Build.MODEL,
            0L
        ).report()
        activity.returnToImageSelector()
    } else {
        CommonDialogs.show(
            activity,
            801,
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    val context = activity
                    if (context is VideoEditActivity) {
                        context.returnToImageSelector()
                    }
                    di.dismiss()
                }
            }
        )
    }
}
