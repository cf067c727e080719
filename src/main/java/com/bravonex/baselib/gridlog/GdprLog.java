/*
 * Builds a GDPR event from a caller-supplied rid and act, plus a turn_off flag read from app
 * preferences, serialized as a query string.
 */
package com.bravonex.baselib.gridlog;

import com.bravonex.baselib.prefs.AppPreferences;

public class GdprLog extends BaseEvent {

    private final String rid;
    private final byte act;
    private final byte turnOff;

    public GdprLog(String rid, byte act) {
        this.rid = rid;
        this.act = act;
        // Evaluated once at construction: 2 when the GDPR setting was toggled from settings,
        // otherwise 1.
        this.turnOff = AppPreferences.getInstance().isGdprToggledFromSettings() ? (byte) 2 : (byte) 1;
    }

    @Override
    public String toString() {
        return "rid=" + rid + "&act=" + act + "&turn_off=" + turnOff;
    }

    @Override
    public String getEventName() {
        return "grid_gdpr_android";
    }

}
