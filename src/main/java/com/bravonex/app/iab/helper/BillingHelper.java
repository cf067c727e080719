package com.bravonex.app.iab.helper;

import android.app.Activity;

import com.bravonex.app.iab.IabException;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.api.ConsumeFinishedListener;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.app.iab.model.SkuDetails;
import com.bravonex.app.iab.purchase.PurchaseFinishedListener;
import com.bravonex.app.iab.purchase.QueryInventoryListener;
import com.bravonex.app.iab.purchase.SetupFinishedListener;

import java.util.List;

/**
 * Client side of Play billing, as PurchasePresenter drives it.
 */
public interface BillingHelper {
    void startSetup(SetupFinishedListener listener);

    void dispose();

    boolean subscriptionsSupported();

    void queryInventoryAsync(QueryInventoryListener listener);

    void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, QueryInventoryListener listener);

    Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus);

    void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String extraData);

    void launchSubscriptionPurchaseFlow(Activity activity, String sku, List<String> oldSkus, int requestCode,
                                        PurchaseFinishedListener listener, String extraData, SkuDetails selected);

    void consume(Purchase purchase, ConsumeFinishedListener listener) throws IabException;
}
