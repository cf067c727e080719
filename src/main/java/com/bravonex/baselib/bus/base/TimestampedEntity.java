/*
 * Field-free subclass that inherits the creation timestamp from TimestampedBase.
 */
package com.bravonex.baselib.bus.base;

import com.bravonex.baselib.bus.TimestampedBase;

public class TimestampedEntity extends TimestampedBase {
}
