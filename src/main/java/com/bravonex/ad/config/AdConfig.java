/*
 * Exposes ad settings as static getters keyed by section and key names. getConfigInt and
 * getConfigString ignore both and return the default passed in. As a result, every getter yields
 * its built-in value: ads not disabled, filtering on, logging off, a timeout of 3, the default
 * filter list URL, and the card and social switches off.
 */
package com.bravonex.ad.config;

public class AdConfig {

    public static boolean isAdDisabled() {
        return false;
    }

    public static int getRequestTimeout() {
        return getConfigInt("interstitial_ad", "request_time_out", 3);
    }

    /**
     * 是否开启广告模块日志
     */
    public static boolean isAdLoggerEnabled() {
        return getConfigInt("ad_logger_section", "ad_logger_enable", 0) == 1;
    }

    /**
     * 是否开启广告关键词过滤功能
     */
    public static boolean isFilterEnabled() {
        return getConfigInt("interstitial_ad", "filter_on", 1) == 1;
    }

    /**
     * 过滤关键词列表文件链接
     */
    public static String getFilterList() {
        return getConfigString("interstitial_ad", "filter_list",  "http://cdn.example/static/res/fixed/50/splash_blocked2.txt");
    }

    /**
     * Parsing stops at the first bad entry, leaving that slot and later ones at 0. Example:
     * "1,x,3" gives [1,0,0], and the default "0" gives [0].
     */
    public static int[] getPreResultAdFunctions() {
        String[] values = getConfigString("preresultpage_ad", "ad_function", "0").split(",");
        int[] adFuncArray = new int[values.length];
        try {
            for (int i = 0; i < values.length; i++) {
                adFuncArray[i] = Integer.parseInt(values[i]);
            }
        } catch (Exception e) {
        }
        return adFuncArray;
    }

    /** 选择页选图卡片Ad开关 */
    public static boolean isSelectPageCardEnabled() {
        return getConfigInt("ad_switch", "selectpage_card_switch", 0) == 1;
    }

    public static boolean isSocialAdEnabled() {
        return getConfigInt("social", "ad_switch", 0) == 1;
    }

    /**
     * Returns defValue for any section and key.
     */
    public static int getConfigInt(String section, String key, int defValue) {
        return defValue;
    }

    private static String getConfigString(String section, String key, String defValue) {
        return defValue;
    }
}
