/*
 * Shows a common error dialog whose click listener sends the activity back to the image selector
 * and then dismisses the dialog.
 */
package com.bravonex.app.videoedit

import android.content.DialogInterface
import com.bravonex.app.common.CommonDialogs

internal fun showErrorDialog(activity: VideoEditActivity) {
    CommonDialogs.show(
        activity,
        801,
        object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                val context = activity
                if (context is VideoEditActivity) {
                    context.returnToImageSelector()
                }
                // The pressed button in which is never checked, so any click both navigates away
                // and closes the dialog.
                di.dismiss()
            }
        }
    )
}
