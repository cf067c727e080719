package com.bravonex.app.iab.purchase;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.model.Purchase;

public interface PurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
