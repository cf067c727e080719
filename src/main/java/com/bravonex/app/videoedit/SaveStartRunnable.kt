/*
 * Runs when saving begins. It records the start time, keeps the screen on during the save, and
 * shows saving progress under the SAVE reason.
 */
package com.bravonex.app.videoedit

import android.view.WindowManager
import com.bravonex.app.widget.CommonProgressView

class SaveStartRunnable(private val activity: VideoEditActivity) : Runnable {

    override fun run() {
        activity.saveStartTime = System.currentTimeMillis()
        // MediaScanRunnable clears this flag once the saved file is handed to the media scanner.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.progressController?.let {
            it.showProgressFor(
                CommonProgressView.ProgressType.SAVING,
                ProgressController.Reason.SAVE
            )
        }
    }
}
