/*
 * Single-method listener that receives an ad action and its type as two strings.
 */
package com.bravonex.ad.callback2;

public interface AdCallback {
    void onAdAction(String action, String type);
}
