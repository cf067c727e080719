/*
 * Builds the "grid_clip_android" event, serialised as pagetype=..&page=..&operation=..; the static
 * report helper constructs one and calls the inherited report() on it.
 */
package com.bravonex.baselib.gridlog;

public class ClipReport extends BaseEvent {
    private final byte pageType;
    private final byte page;
    private final byte operation;

    public ClipReport(byte pageType, byte page, byte operation) {
        this.pageType = pageType;
        this.page = page;
        this.operation = operation;
    }

    @Override
    public String getEventName() {
        return "grid_clip_android";
    }

    @Override
    public String toString() {
        return "pagetype=" + pageType + "&page=" + page + "&operation=" + operation;
    }

    public static void report(byte pageType, byte page, byte operation) {
        (new ClipReport(pageType, page, operation)).report();
    }
}
