/*
 * Tells whether the device's mobile country code is on a block list read from cloud config.
 */
package com.bravonex.baselib.region

import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.util.CloudStringDelegate
import com.bravonex.baselib.util.MccUtils

/** Ads stay off where the SIM's country code is on the cloud-configured list (comma separated MCCs). */
object BlockRegionHelper {
    private val blockedMccs by CloudStringDelegate("ad_switch", "block_region_mcc", "")

    val isBlockedByRegion: Boolean
        get() {
            val mcc = MccUtils.getMcc(TheApplication.getAppContext()) ?: return false
            // Entries are trimmed, so "460, 310" matches 310. An unknown MCC counts as not
            // blocked.
            return blockedMccs.split(',').any { it.trim() == mcc }
        }
}
