/*
 * Callback with the purchase a consume call handled and its result.
 */
package com.bravonex.app.iab.api;

import com.bravonex.app.iab.IabResult;

public interface ConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
}
