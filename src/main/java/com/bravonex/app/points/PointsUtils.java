/*
 * Static helpers for the points feature: an enabled flag, whether the build is the online version,
 * configured base URLs with a trailing slash, and a fixed maximum count.
 */
package com.bravonex.app.points;

import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.util.ConfigValues;

public class PointsUtils {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isOnline() {
        return AppVersion.isOnlineVersion();
    }

    public static String getRootDir() {
        return ConfigValues.getApiUrl() + "/";
    }

    public static String getCacheDir() {
        return ConfigValues.getCdnApiUrl() + "/";
    }

    public static String getDownloadDir() {
        return ConfigValues.getStageApiUrl() + "/";
    }

    /**
     * Fixed at 30, independent of any configuration.
     */
    public static int getMaxCount() {
        return 30;
    }
}
