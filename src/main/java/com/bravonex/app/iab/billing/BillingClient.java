/*
 * BillingClientFactory implements this over the billing helper: startConnection sets it up,
 * queryPurchases returns an inventory synchronously, and endConnection disposes it.
 */
package com.bravonex.app.iab.billing;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.Inventory;

import java.util.List;

/**
 * A connection to the store, as PurchaseStatusLiveData uses it.
 */
public interface BillingClient {
    void startConnection(ConnectionListener listener);

    Inventory queryPurchases(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus);

    void endConnection();

    interface ConnectionListener {
        void onBillingSetupFinished(IabResult result);
    }
}
