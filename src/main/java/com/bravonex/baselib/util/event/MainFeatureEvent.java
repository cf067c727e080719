/*
 * Sends main_feature_home_event with the given string under the event key; logEvent is called on
 * an instance.
 */
package com.bravonex.baselib.util.event;

import android.os.Bundle;

public class MainFeatureEvent extends BaseEvent {
    private static final String EVENT_KEY = "event";
    
    public void logEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY, event);
        sendEvent(bundle);
    }

    @Override
    public String getEventName() {
        return "main_feature_home_event";
    }
}
