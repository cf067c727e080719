/*
 * Pre-launch callback for TrackSelectorLauncher that does nothing before the launch.
 */
package com.bravonex.app.videoedit

import com.bravonex.app.utils.TrackSelectorLauncher

class NoOpCallback internal constructor() : TrackSelectorLauncher.PreLaunchCallback {
    override fun onBeforeLaunch() {
    }
}
