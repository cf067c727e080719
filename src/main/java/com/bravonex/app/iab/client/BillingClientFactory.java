package com.bravonex.app.iab.client;

import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.factory.BillingHelperFactory;
import com.bravonex.app.iab.helper.BillingHelper;

import java.util.List;

public class BillingClientFactory {

    /** A store connection backed by the Play billing helper. */
    public com.bravonex.app.iab.billing.BillingClient create() {
        final BillingHelper helper = new BillingHelperFactory().create();
        return new com.bravonex.app.iab.billing.BillingClient() {
            @Override
            public void startConnection(ConnectionListener listener) {
                helper.startSetup(listener::onBillingSetupFinished);
            }

            @Override
            public Inventory queryPurchases(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
                return helper.queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
            }

            @Override
            public void endConnection() {
                helper.dispose();
            }
        };
    }
}
