/*
 * Event pairing a resource id with an enabled flag; both public fields are set once by the
 * constructor.
 */
package com.bravonex.app.store.events;

import com.bravonex.baselib.bus.TimestampedBase;

public class StoreItemEvent extends TimestampedBase {
    public String resourceId;
    public boolean enabled;

    public StoreItemEvent(boolean enabled, String resourceId) {
        this.resourceId = resourceId;
        this.enabled = enabled;
    }
}
