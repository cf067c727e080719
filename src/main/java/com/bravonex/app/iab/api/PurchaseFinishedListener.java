/*
 * Callback with a purchase flow's result and the purchase it produced.
 */
package com.bravonex.app.iab.api;

import com.bravonex.app.iab.IabResult;

public interface PurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
