/*
 * Handles a save failure by reporting a debug event with the device model, then turning off the
 * video editor hardware acceleration setting on the IO dispatcher in non-debug builds, and finally
 * returning to the image selector.
 */
package com.bravonex.app.videoedit

import android.os.Build
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.gridlog.DebugEvent
import com.bravonex.baselib.common.AppVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.errorSave(activity: VideoEditActivity) {
    DebugEvent(
        1,
        2,
        0,
        Build.MODEL,
        0L
    ).report()

    val job = async(Dispatchers.IO) {
        if (!AppVersion.isDebug() && AppSettings.isVideoEditorHardwareAccelerated) {
            AppSettings.isVideoEditorHardwareAccelerated = false
        }
    }
    // Awaiting makes the setting change finish before the activity navigates away.
    job.await()

    activity.returnToImageSelector()
}
