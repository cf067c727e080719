/*
 * Supplies device and app identity through the ExtendedAppInfoProvider interface. The device id is
 * looked up from InfocChecker with the application context on each call, and every other getter
 * returns a fixed string.
 */
package com.bravonex.app.magiccubeconfig

import com.base.cube.info.ExtendedAppInfoProvider
import com.bravonex.app.infoc.InfocChecker
import com.bravonex.baselib.common.TheApplication

class AppInfoProvider : ExtendedAppInfoProvider {
    override fun getDeviceId(): String {
        // A null id from InfocChecker is reported as an empty string, so callers never receive
        // null.
        return InfocChecker.getDeviceId(TheApplication.getAppContext()) ?: ""
    }

    override fun getVersionName(): String {
        return "1.22"
    }

    override fun getChannel(): String {
        return "xiaomi"
    }

    override fun getSubChannel(): String {
        return ""
    }

    override fun getAccountId(): String {
        return ""
    }

    override fun getUserTag(): String {
        return ""
    }

    override fun getPackageName(): String {
        return "com.elmevia.collagemaker"
    }

    override fun getOsName(): String {
        return "android"
    }

    override fun getManufacturer(): String {
        return "xiaomi"
    }

    override fun getSdkVersion(): String {
        return "16"
    }

    override fun getProductName(): String {
        return "gridplus"
    }

    override fun getExtra(): String {
        return ""
    }
}
