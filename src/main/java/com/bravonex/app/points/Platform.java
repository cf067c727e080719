package com.bravonex.app.points;

import com.bravonex.baselib.AppConfig;

/**
 * Which server the points clients talk to: the flags come from PointsUtils, the hosts from the
 * app configuration.
 */
public class Platform {

    public static boolean isEnabled() {
        return PointsUtils.isEnabled();
    }

    public static boolean isOnline() {
        return PointsUtils.isOnline();
    }

    public static int getMaxCount() {
        return PointsUtils.getMaxCount();
    }

    public static String getDevCdnHost() {
        return AppConfig.INSTANCE.getDevApiUrl();
    }

    public static String getProductionHost() {
        return AppConfig.INSTANCE.getApiUrl();
    }

    public static String getProductionCdnHost() {
        return AppConfig.INSTANCE.getCdnApiUrl();
    }
}
