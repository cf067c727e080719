/*
 * Callback with the result of setting up a billing connection.
 */
package com.bravonex.app.iab.api;

import com.bravonex.app.iab.IabResult;

public interface SetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
