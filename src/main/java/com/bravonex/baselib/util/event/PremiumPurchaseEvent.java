/*
 * Sends a premium_purchase event whose bundle carries source, type and tool_source as ints.
 */
package com.bravonex.baselib.util.event;

import android.os.Bundle;

public class PremiumPurchaseEvent extends BaseEvent {
    private static final String TOOLSOURCE_KEY = "tool_source";
    private static final String SOURCE_KEY = "source";
    private static final String TYPE_KEY = "type";

    /**
     * Argument order is source, type, toolSource, and the last one is stored under the key
     * tool_source; a new event and bundle are built per call.
     */
    public static void logPremiumPurchase(int source, int type, int toolSource) {
        PremiumPurchaseEvent event = new PremiumPurchaseEvent();
        Bundle bundle = new Bundle();
        bundle.putInt(SOURCE_KEY, source);
        bundle.putInt(TYPE_KEY, type);
        bundle.putInt(TOOLSOURCE_KEY, toolSource);
        event.sendEvent(bundle);
    }

    @Override
    public String getEventName() {
        return "premium_purchase";
    }
}
