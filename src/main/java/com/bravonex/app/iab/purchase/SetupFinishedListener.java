package com.bravonex.app.iab.purchase;

import com.bravonex.app.iab.IabResult;

public interface SetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
