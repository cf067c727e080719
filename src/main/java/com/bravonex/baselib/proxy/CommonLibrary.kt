/*
 * Forwards each HostServices call to a delegate that the host app installs with setDelegate, so
 * library code can reach host-side configuration and reporting through one object. Until a
 * delegate is set, or after it is set to null, calls return fixed fallbacks instead of failing:
 * -1, 0L, false, null or Unit.
 */
package com.bravonex.baselib.proxy

object CommonLibrary : HostServices {

    /**
     * Read on every call, so a replacement takes effect for the very next call.
     */
    private var delegate: HostServices? = null

    fun setDelegate(delegate: HostServices?) {
        this.delegate = delegate
    }

    fun reset() {
    }

    override fun getCloudConfigIntegerValue(configId: Int?, group: String?, key: String?, defaultValue: Int): Int {
        // Without a delegate this returns -1 rather than defaultValue. The caller's default is
        // honored only by a delegate; the Long and Boolean variants likewise fall back to 0L and
        // false.
        return delegate?.getCloudConfigIntegerValue(configId, group, key, defaultValue) ?: -1
    }


    override fun getCloudConfigLongValue(configId: Int?, group: String?, key: String?, defaultValue: Long): Long {
        return delegate?.getCloudConfigLongValue(configId, group, key, defaultValue) ?: 0L
    }

    override fun getCloudConfigStringValue(configId: Int?, group: String?, key: String?, defaultValue: String?): String? {
        return delegate?.getCloudConfigStringValue(configId, group, key, defaultValue)
    }

    override fun getCloudConfigBooleanValue(configId: Int?, group: String?, key: String?, defaultValue: Boolean): Boolean {
        return delegate?.getCloudConfigBooleanValue(configId, group, key, defaultValue) ?: false
    }


    override fun getRequestCountry(forceRequest: Boolean, checkIpSpeed: String?): String? {
        return delegate?.getRequestCountry(forceRequest, checkIpSpeed)
    }

    override fun jobSchedulerPoster() {
        return delegate?.jobSchedulerPoster() ?: Unit
    }

    fun setLevel(l: Int) {

    }

    override fun reportPGMainData() {
        return delegate?.reportPGMainData() ?: Unit
    }

    override fun getApplicationInitFlow(): String? {
        return delegate?.getApplicationInitFlow()
    }

    override fun getMaxRecordDuration(): Long {
        return delegate?.getMaxRecordDuration() ?: 0L
    }


}
