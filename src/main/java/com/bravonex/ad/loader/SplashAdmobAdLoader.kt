/*
 * Splash-screen native AdMob loader: cached ads are handed out only if their body text passes the
 * shared word filter, and each load failure is reported and its code kept in errorCode before the
 * base handling runs.
 */
package com.bravonex.ad.loader

import android.content.Context
import com.bravonex.ad.banner.BlackWordFilter
import com.bravonex.ad.callback.BaseAdCallback
import com.bravonex.ad.data.AdmobNativeDataHandle
import com.bravonex.baselib.gridlog.SplashAdReport

/**
 * admob 启动页广告
 */
open class SplashAdmobAdLoader(context: Context, posId: String) :
    NativeBaseAdmobAdLoader<AdmobNativeDataHandle>(context, posId){

    private val TAG = "SplashAdmobAdLoader"

    var errorCode: Int = 0
        internal set

    /**
     * Paying users never get an ad; otherwise the cached handle is returned only when it is an
     * AdmobNativeDataHandle whose body passes the filter, else null.
     */
    override fun drawHandle(): AdmobNativeDataHandle? {
        if (isPayUser) {
            return null
        }

        return if (cachedDataHandle is AdmobNativeDataHandle
            && BlackWordFilter.getInstance().isTextAllowed((cachedDataHandle as AdmobNativeDataHandle).data?.body)) {
            super.drawHandle()
        } else null

    }

    /**
     * Same text filter as drawHandle but with no pay-user check, so a peek can return a handle
     * that drawHandle would refuse.
     */
    override fun peekHandle(): AdmobNativeDataHandle? {
        return if (cachedDataHandle is AdmobNativeDataHandle
            && BlackWordFilter.getInstance().isTextAllowed((cachedDataHandle as AdmobNativeDataHandle).data?.body)) {
            super.peekHandle()
        } else null

    }

    override fun adFailedToLoad(errorCode: Int, callback: BaseAdCallback<AdmobNativeDataHandle>?) {
        // -103 and -100 both give NOSHOW_TYPE_3, -102 gives NOSHOW_TYPE_1, and any other code
        // gives NOSHOW_TYPE_4.
        val noShowReason = when (errorCode) {
            -103 -> SplashAdReport.NOSHOW_TYPE_3
            -102 -> SplashAdReport.NOSHOW_TYPE_1
            -100 -> SplashAdReport.NOSHOW_TYPE_3
            else -> SplashAdReport.NOSHOW_TYPE_4
        }
        SplashAdReport(SplashAdReport.ACT_CLICK, "", noShowReason).report()

        // -101 is stored as 2 and -100 as 5, while for example -102 stays -102; the base class
        // still receives the raw code.
        this@SplashAdmobAdLoader.errorCode = when (errorCode) {
            -101 -> 2
            -100 -> 5
            else -> errorCode
        }
        super.adFailedToLoad(errorCode, callback)
    }
}
