package com.base.cube.info;

import com.base.cube.net.AppLogger;

/**
 * 扩展的app信息
 */
public class ExtendedAppInfo extends AppInfo {

    private static ExtendedAppInfoProvider callback;

    /**
     * 设置扩展回调，同时设置父类的provider
     *
     * @param p
     */
    public static void setCallback(ExtendedAppInfoProvider p) {
        AppLogger.log("initCallBack");
        // The parent provider is set first, so the AppInfo getters go through this same object.
        setProvider(p); // 先设父类provider属性
        // As in the parent, only the first callback is kept.
        if (callback == null) {
            callback = p;
        }
    }

    public static String getImsi() {
        return callback != null ? callback.getImsi() : "";
    }

    public static String getCarrier() {
        return callback != null ? callback.getCarrier() : "";
    }

    public static String getLanguage() {
        return callback != null ? callback.getLanguage() : "";
    }

    /**
     * This uses the same empty-string fallback as the other getters, but also logs the value or
     * its absence.
     */
    public static String getMcc() {
        if (callback != null) {
            String mcc = callback.getMcc();
            AppLogger.log("传入的mcc :" + mcc);
            return mcc;
        }
        AppLogger.log("InnerExtendCallBack == null");
        return "";
    }

    public static String getMnc() {
        return callback != null ? callback.getMnc() : "";
    }

}
