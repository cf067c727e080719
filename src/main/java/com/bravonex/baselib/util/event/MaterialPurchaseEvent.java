/*
 * Sends a material_purchase event whose bundle carries the three int arguments under source, type
 * and buy_type.
 */
package com.bravonex.baselib.util.event;

import android.os.Bundle;

public class MaterialPurchaseEvent extends BaseEvent {
    private static final String SOURCE_KEY = "source";
    private static final String TYPE_KEY = "type";
    private static final String BUY_TYPE_KEY = "buy_type";

    public static void logMaterialPurchase(int source, int type, int buyType) {
        // The static helper builds a throwaway event per call, so callers need no instance; the
        // bundle is fresh each time.
        MaterialPurchaseEvent event = new MaterialPurchaseEvent();
        Bundle bundle = new Bundle();
        bundle.putInt(SOURCE_KEY, source);
        bundle.putInt(TYPE_KEY, type);
        bundle.putInt(BUY_TYPE_KEY, buyType);
        event.sendEvent(bundle);
    }

    @Override
    public String getEventName() {
        return "material_purchase";
    }
}
