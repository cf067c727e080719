/*
 * Carries one cache-clearing event made of a clear type, an action and a size, and renders it as
 * an ampersand-joined key=value string under the event name grid_clearcaches_android; sending
 * comes from the inherited BaseEvent report().
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

/**
 * Clear cache report
 */
public class GridClearCachesReport extends BaseEvent {

    // Clear type
    private byte clearType;

    // Action type
    private byte action;

    // Clear cache size
    private long size;


    public GridClearCachesReport(byte clearType, byte action, long size) {
        this.clearType = clearType;
        this.action = action;
        this.size = size;
    }

    @Override
    public String toString() {
        StringBuilder toStringBuffer = new StringBuilder();
        // Bytes are appended as signed decimals, so a clearType of (byte) 200 appears as
        // clearcaches=-56.
        toStringBuffer.append("clearcaches=").append(clearType);
        toStringBuffer.append("&act=").append(action);
        toStringBuffer.append("&size=").append(size);
        return toStringBuffer.toString();
    }

    @Override
    public String getEventName() {
        return "grid_clearcaches_android";
    }
}
