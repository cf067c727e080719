/*
 * Adds no members to BaseAdCallback; it serves as a distinct callback type.
 */
package com.bravonex.ad.callback;

public interface AdCallback extends BaseAdCallback {
}
