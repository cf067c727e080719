/*
 * Base class that gives each state object its own monitor; transient keeps Gson from writing it.
 */
package com.bravonex.baselib.sns.event;

public abstract class LockedState {
    transient final Object lock = new Object();
}
