/*
 * Reports true only when GdprCheckUtils.isConsentRequired() returns exactly true.
 */
package com.bravonex.baselib.util

import com.bravonex.baselib.release.GdprCheckUtils

object GdprChecker {
    val isGdprPassed: Boolean
        get() = GdprCheckUtils.isConsentRequired() == true
}
