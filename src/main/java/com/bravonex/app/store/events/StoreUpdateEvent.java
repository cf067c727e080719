/*
 * Marker event with no fields; detail dialogs observe it on the bus and then recompute their
 * status.
 */
package com.bravonex.app.store.events;

import com.bravonex.baselib.bus.TimestampedBase;

public class StoreUpdateEvent extends TimestampedBase {

}
