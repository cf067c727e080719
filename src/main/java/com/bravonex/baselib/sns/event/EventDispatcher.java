/*
 * Delivers each event type in an array to the listeners stored for that type. Dispatch is
 * synchronized, so listeners run while the dispatcher's lock is held.
 */
package com.bravonex.baselib.sns.event;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.List;

class EventDispatcher {
    private final SimpleArrayMap<SnsEventType, List<SnsEventManager.EventListener>> listeners = new SimpleArrayMap<>();

    synchronized void dispatch(SnsEventType[] types, Object[] params) {
        if (types == null) {
            return;
        }

        // params is read in step with types, so when given it must be at least as long as types; a
        // null params passes null to every listener.
        for (int i = 0; i < types.length; i++) {
            List<SnsEventManager.EventListener> list = listeners.get(types[i]);
            if (list == null) {
                continue;
            }
            // Listeners are called from a copy, so one that edits the stored list during delivery
            // does not disturb this loop.
            List<SnsEventManager.EventListener> evtList = new ArrayList<>(list);
            for (SnsEventManager.EventListener l : evtList) {
                Object evtParam = null;
                if (params != null) {
                    evtParam = params[i];
                }
                l.onEvent(types[i], evtParam);
            }
        }
    }
    synchronized void dispatch(SnsEventType[] types) {
        dispatch(types, null);
    }
}
