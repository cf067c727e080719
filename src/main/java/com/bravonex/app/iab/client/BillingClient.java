/*
 * Callback-driven pay client. Setup reports through a SetupFinishedListener and purchase flows
 * through a PurchaseFinishedListener. Inventory comes through a QueryInventoryListener, or as a
 * return value from queryInventorySync. Consumption reports through per-purchase or batch
 * listeners.
 */
package com.bravonex.app.iab.client;

import android.app.Activity;

import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.api.ConsumeFinishedListener;
import com.bravonex.app.iab.api.ConsumeMultiListener;
import com.bravonex.app.iab.api.Purchase;
import com.bravonex.app.iab.api.PurchaseFinishedListener;
import com.bravonex.app.iab.api.QueryInventoryListener;
import com.bravonex.app.iab.api.SetupFinishedListener;
import com.bravonex.app.iab.api.SkuDetails;

import java.util.HashMap;
import java.util.List;

/**
 * A pay client (such as the WeChat/Alipay pay centre) seen through the billing flow.
 */
public interface BillingClient {
    boolean isSupported();

    void setup(SetupFinishedListener listener);

    void disconnect();

    void launchInAppPurchase(Activity activity, String productId, int requestCode, PurchaseFinishedListener listener, String extraData);

    void launchSubscriptionPurchase(Activity activity, String oldSku, List<String> skus, int requestCode,
                                    PurchaseFinishedListener listener, String extraData, HashMap<String, SkuDetails> skuDetailsMap);

    void queryInventoryAsync(QueryInventoryListener listener);

    /**
     * The short overload takes only a listener; this one also says whether to fetch sku details
     * and which extra item and subscription skus to include.
     */
    void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, QueryInventoryListener listener);

    /**
     * Returns the inventory directly instead of through a listener, so the caller waits for it.
     */
    Inventory queryInventorySync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus);

    void consumeAsync(Purchase purchase, ConsumeFinishedListener listener);

    void consumeOrdersAsync(List<Purchase> purchases, ConsumeMultiListener listener);
}
