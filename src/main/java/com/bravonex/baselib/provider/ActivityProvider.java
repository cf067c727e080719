/*
 * Lets editors reach the purchase state through the host activity without knowing its class.
 */
package com.bravonex.baselib.provider;

import com.bravonex.app.iab.IabPurchaseState;

/** An activity that holds the purchase state its editors read (BackgroundEditor.getSettings). */
public interface ActivityProvider {
    IabPurchaseState getIabState();
}
