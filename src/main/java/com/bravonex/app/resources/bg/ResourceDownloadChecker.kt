/*
 * Reports a resource as downloadable only for a non-premium user, and only when it is an
 * in-app-purchase resource already stored locally.
 */
package com.bravonex.app.resources.bg

import com.bravonex.app.iab.IabUtils
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceLockUtils

object ResourceDownloadChecker {
    fun isDownloadable(info: BaseResourcesInfo): Boolean {
        return !IabUtils.isPremiumUser() && ResourceLockUtils.isIapResource(info) && info.isDownloadedToLocal()
    }
}
