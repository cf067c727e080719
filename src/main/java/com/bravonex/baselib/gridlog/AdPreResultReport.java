/*
 * Builds the "grid_ad_preresultpage" event as an ampersand-joined key=value string. The static
 * report helper fills in operation 2, an empty ad id and exit type 0 before sending.
 */
package com.bravonex.baselib.gridlog;

public class AdPreResultReport extends BaseEvent {
    public static boolean enabled;

    private byte operation;
    private String adSource;
    private byte noshowType;
    private String adId;
    private byte exitType;
    private byte source;

    public AdPreResultReport(byte operation, String adSource, byte noshowType, String adId, byte exitType, int source) {
        this.operation = operation;
        this.adSource = adSource;
        this.noshowType = noshowType;
        this.adId = adId;
        this.exitType = exitType;
        // The int source is narrowed to a byte, so values above 127 wrap: 300 becomes 44.
        this.source = (byte) source;
    }

    @Override
    public String getEventName() {
        return "grid_ad_preresultpage";
    }

    @Override
    public String toString() {
        return "operation=" + operation +
                "&ad_source=" + adSource +
                "&noshow_type=" + noshowType +
                "&ad_id=" + adId +
                "&exit_type=" + exitType +
                "&source=" + source;
    }

    /**
     * Calls the inherited report(), not reportImmediately().
     */
    public void reportNow() {
        report();
    }

    public static void report(byte noShowType, String adSource, int source) {
        (new AdPreResultReport((byte) 2, adSource, noShowType, "", (byte) 0, source)).reportNow();
    }
}
