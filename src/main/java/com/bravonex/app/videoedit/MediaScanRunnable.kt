/*
 * Runs after a save finishes. It clears keep-screen-on, broadcasts a media scan request for the
 * saved file, and then opens the result page for the same path.
 */
package com.bravonex.app.videoedit

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import java.io.File

class MediaScanRunnable(
    private val activity: VideoEditActivity,
    private val path: String
) : Runnable {

    override fun run() {
        // Undoes the flag that SaveStartRunnable adds when saving begins.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(File(path))
        activity.sendBroadcast(intent)

        activity.showResultPageFor(path)
    }
}
