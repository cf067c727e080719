package com.base.cube.info;

/**
 * 通过provider读取app的各项数据，未设置provider时返回空字符串
 */

public class AppInfo {
    private static AppInfoProvider provider;

    /**
     * Only the first provider is kept and later calls are ignored, so once set it cannot be
     * replaced.
     */
    public static void setProvider(AppInfoProvider p) {
        if (provider == null) {
            provider = p;
        }
    }

    /**
     * Each getter returns an empty string, never null, until a provider is set.
     */
    public static String getVersion() {
        return provider != null ? provider.getVersion() : "";
    }

    public static String getPackageName() {
        return provider != null ? provider.getPackageName() : "";
    }

    public static String getAppKey() {
        return provider != null ? provider.getAppKey() : "";
    }

    public static String getChannel() {
        return provider != null ? provider.getChannel() : "";
    }

    public static String getXaid() {
        return provider != null ? provider.getXaid() : "";
    }

    public static String getAppName() {
        return provider != null ? provider.getAppName() : "";
    }
}
