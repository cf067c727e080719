/*
 * Base type stamping each instance with its creation time in epoch milliseconds.
 */
package com.bravonex.baselib.bus;

public abstract class TimestampedBase {
    public long createdAt = System.currentTimeMillis();
}
