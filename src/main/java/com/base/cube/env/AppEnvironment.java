package com.base.cube.env;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class AppEnvironment {

    private static boolean debugEnabled = false; // Debug模式
    private static boolean releaseEnabled = false; // Release模式
    private static String appId = "";//appid
    private static Context appContext;
    private static volatile boolean initialized = false; // 是否初始化
    private static boolean logEnabled = true; // log开关
    private static volatile boolean reportEnabled = true; // 上报开关
    private static String host;


    /**
     * appId is stored only if none is set yet, but host and both flags are overwritten on every
     * call.
     */
    public static void init(String appid,String host, boolean isDebug, boolean isRelease) {
        AppEnvironment.setAppId(appid);
        AppEnvironment.setHost(host);
        debugEnabled = isDebug;
        releaseEnabled = isRelease;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        AppEnvironment.host = host;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }


    public static boolean isReleaseEnabled() {
        return releaseEnabled;
    }

    /**
     * 初始化全局上下文，只设置一次
     *
     * @param appCxt
     */
    public static void setAppContext(Context appCxt) {
        // Only the first context is kept, and later calls are ignored.
        if (appContext == null) {
            appContext = appCxt;
        }
    }

    /**
     * 获取全局上下文
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 保存appId，只在尚未设置时保存
     */
    public static void setAppId(String pId) {
        // A null or empty appId counts as unset, so a later call can still replace it.
        if (TextUtils.isEmpty(AppEnvironment.appId)) {
            AppEnvironment.appId = pId;
        }
    }

    /**
     * 获取appId
     */
    public static String getAppId() {
        return AppEnvironment.appId;
    }

    /**
     * 判断网络状态
     *
     * @param ctx
     * @return 网络是否可用
     */
    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null)
            return false;
        // Any exception from the system service is swallowed and reported as no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (cm.getActiveNetworkInfo() != null
                        && cm.getActiveNetworkInfo().isAvailable())
                    return true;
            }
        } catch (Exception x) {
        }
        return false;
    }

    /**
     * 网络类型判断
     *
     * @param ctx
     * @return 0未知网络，1无网络，2Mobile2G，3mobile3G，4Mobile4G，5WiFi
     */
    public static int getNetworkType2(Context ctx) {
        // A null ctx throws inside the try and returns 0 (unknown), not 1 (no network).
        try {
            ConnectivityManager conMgr = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr == null)
                return 1;
            NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
            if (activeNetInfo == null || !activeNetInfo.isAvailable())
                return 1;
            // Wi-Fi is checked before the cellular subtype, so a connected or connecting Wi-Fi
            // returns 5 even while mobile data is active.
            NetworkInfo nei = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (nei != null) {
                NetworkInfo.State state = nei.getState();
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)
                    return 5;
            }

            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Raw subtypes are grouped into the 2G, 3G and 4G codes from the javadoc. Any other
            // value returns 0.
            int subType = tm.getNetworkType();
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 4;
                default:
                    return 0;
            }
        } catch (Exception x) {
        }
        return 0;
    }

}
