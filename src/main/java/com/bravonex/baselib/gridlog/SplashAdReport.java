/*
 * Describes a splash-screen ad event ("grid_splash_main_ad") by act, ad source and no-show type,
 * and offers named byte codes for callers. There is no static send helper, so callers construct
 * the event and send it themselves.
 */
package com.bravonex.baselib.gridlog;

public class SplashAdReport extends BaseEvent {
    public static byte ACT_SHOW = 1;
    public static byte ACT_CLICK = 2;
    public static byte ACT_CLOSE = 3;
    public static byte ACT_SKIP = 4;
    public static byte ACT_TIMEOUT = 5;
    public static byte ACT_REFRESH = 6;
    public static byte ACT_BACK = 7;
    /**
     * Never assigned, so it holds 0, the one act value outside 1 to 7.
     */
    public static byte ACT_NONE;
    public static byte NOSHOW_TYPE_1 = 1;
    public static byte NOSHOW_TYPE_2 = 2;
    public static byte NOSHOW_TYPE_3 = 3;
    public static byte NOSHOW_TYPE_4 = 4;
    public static byte NOSHOW_TYPE_5 = 5;
    private byte act;
    private String adSource;
    private byte noshowType;

    public SplashAdReport(byte act, String adSource, byte noshowType) {
        this.act = act;
        this.adSource = adSource;
        this.noshowType = noshowType;
    }

    @Override
    public String getEventName() {
        return "grid_splash_main_ad";
    }

    @Override
    public String toString() {
        return "act=" + act +
                "&ad_source=" + adSource +
                "&noshow_type=" + noshowType;
    }
}
