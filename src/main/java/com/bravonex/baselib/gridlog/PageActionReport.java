/*
 * Sends the "gridcn_mainprocsee" event with a page type and act. The three static helpers send
 * pages 1, 2 and 3, each with act 1, through reportImmediately rather than report.
 */
package com.bravonex.baselib.gridlog;

/**
 * 页面曝光上报
 */
public class PageActionReport extends GuardedEvent {
    private byte pageType;
    private byte act;

    public PageActionReport(byte pageType, byte act) {
        this.pageType = pageType;
        this.act = act;
    }

    @Override
    public String getEventName() {
        return "gridcn_mainprocsee";
    }

    @Override
    public String toString() {
        return "pagetype=" + pageType +
                "&act=" + act;
    }

    public static void reportPage1() {
        new PageActionReport((byte) 1, (byte) 1).reportImmediately();
    }

    public static void reportPage2() {
        new PageActionReport((byte) 2, (byte) 1).reportImmediately();
    }

    public static void reportPage3() {
        new PageActionReport((byte) 3, (byte) 1).reportImmediately();
    }
}
