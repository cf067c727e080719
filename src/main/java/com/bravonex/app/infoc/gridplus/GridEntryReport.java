/*
 * Holds an entrance code rendered as entrance=<code> under grid_entry_android, but report() is
 * overridden with an empty body, so calling it sends nothing; reset() does nothing either.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

/**
 * Entry report
 */
@Deprecated
public class GridEntryReport extends BaseEvent {
    private final byte entrance;

    public GridEntryReport(byte entrance) {
        this.entrance = entrance;
    }

    @Override
    public String toString() {
        StringBuilder toStringBuffer = new StringBuilder();
        toStringBuffer.append("entrance=").append(entrance);
        return toStringBuffer.toString();
    }

    @Override
    public String getEventName() {
        return "grid_entry_android";
    }

    @Override
    public void report() {

    }

    public void reset() {

    }
}
