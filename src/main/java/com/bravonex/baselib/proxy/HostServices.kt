/*
 * Lists what a host app supplies to this library: typed cloud-config lookups by config id, group
 * and key with a caller default, a country lookup, two hooks with no result, and two app-level
 * values.
 */
package com.bravonex.baselib.proxy

interface HostServices {
    fun getCloudConfigIntegerValue(configId: Int?, group: String?, key: String?, defaultValue: Int): Int

    fun getCloudConfigLongValue(configId: Int?, group: String?, key: String?, defaultValue: Long): Long

    fun getCloudConfigStringValue(configId: Int?, group: String?, key: String?, defaultValue: String?): String?

    fun getCloudConfigBooleanValue(configId: Int?, group: String?, key: String?, defaultValue: Boolean): Boolean

    fun getRequestCountry(forceRequest: Boolean, checkIpSpeed: String?): String?

    fun jobSchedulerPoster()


    fun reportPGMainData()

    fun getApplicationInitFlow(): String?

    fun getMaxRecordDuration(): Long
}
