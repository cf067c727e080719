/*
 * Classifies the device from the code returned by MccUtils.getMcc: 2 when that code is in
 * carrierCodes, otherwise 1, including when getMcc returns null.
 */
package com.bravonex.baselib.util

import com.bravonex.baselib.common.TheApplication

object CarrierTypeDetector {
    private val carrierCodes = setOf(
        "310", "311", "312", "313", "314", "315", "316"
    )

    val carrierType: Int
        get() {
            val mcc = MccUtils.getMcc(TheApplication.getAppContext())
            var result = 1
            if (mcc != null) {
                result = if (carrierCodes.contains(mcc)) 2 else 1
            }
            return result
        }
}
