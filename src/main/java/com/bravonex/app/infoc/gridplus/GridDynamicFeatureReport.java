/*
 * Describes a dynamic-feature event of page type, action and status, which toString renders as
 * pagetype, act and status pairs under the name grid_dynamic_feature. The static report helper
 * builds an instance with status fixed at zero and sends it at once.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

public class GridDynamicFeatureReport extends BaseEvent {

    private final byte pageType;

    private final byte action;

    private final byte status;

    public GridDynamicFeatureReport(byte pagetype, byte action, byte status) {
        this.pageType = pagetype;
        this.action = action;
        this.status = status;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("pagetype=").append(pageType);
        stringBuilder.append("&act=").append(action);
        stringBuilder.append("&status=").append(status);
        return stringBuilder.toString();
    }

    public static void report(byte pageType, byte action) {
        // With pageType 3 and action 1 the payload becomes pagetype=3&act=1&status=0; any other
        // status needs the constructor and an explicit report() call.
        GridDynamicFeatureReport report = new GridDynamicFeatureReport(pageType, action, (byte) 0);
        report.report();
    }

    @Override
    public String getEventName() {
        return "grid_dynamic_feature";
    }
}
