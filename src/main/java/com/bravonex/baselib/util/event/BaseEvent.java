/*
 * Base for analytics events: subclasses name the event, and sendEvent forwards the bundle to
 * EventTracker unless that name is empty.
 */
package com.bravonex.baselib.util.event;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.baselib.util.EventTracker;

public abstract class BaseEvent {
    public BaseEvent() {
    }
    
    public abstract String getEventName();
    
    public void sendEvent(Bundle bundle) {
        if (!TextUtils.isEmpty(getEventName())) {
            EventTracker.getInstance().trackEvent(getEventName(), bundle);
        }
    }
}
