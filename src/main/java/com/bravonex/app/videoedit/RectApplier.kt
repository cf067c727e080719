/*
 * Applies a stored clip rectangle to the activity's player, and does nothing while there is no
 * player.
 */
package com.bravonex.app.videoedit

import android.graphics.Rect

class RectApplier(private val activity: VideoEditActivity,
                  private val rect: Rect) : Runnable {

    override fun run() {
        activity.videoPlayer?.setClipRect(rect)
    }
}
