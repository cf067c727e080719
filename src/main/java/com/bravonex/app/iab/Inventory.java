/*
 * Store purchases and product details for one user, each in a map keyed by sku, so there is at
 * most one entry per sku. Purchases and details from the pay-client interfaces are converted on
 * the way in.
 */
package com.bravonex.app.iab;

import com.bravonex.app.iab.data.Purchase;
import com.bravonex.app.iab.model.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the store knows for this user, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public void addPurchase(Purchase purchase) {
        // A later purchase with the same sku replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }

    public void addPurchase(com.bravonex.app.iab.api.Purchase purchase) {
        addPurchase(Purchase.from(purchase));
    }

    public void addExtraPurchases(List<? extends com.bravonex.app.iab.api.Purchase> extra) {
        if (extra == null) return;
        for (com.bravonex.app.iab.api.Purchase p : extra) {
            // Unlike addPurchase, an existing entry wins here: an extra purchase is added only
            // when its product id has none yet. A null list adds nothing.
            if (!hasPurchase(p.getProductId())) addPurchase(p);
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers can change the list without touching the inventory.
        return new ArrayList<>(purchases.values());
    }

    public boolean isEmpty() {
        return purchases.isEmpty();
    }

    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public void addSkuDetails(com.bravonex.app.iab.api.SkuDetails details) {
        addSkuDetails(SkuDetails.from(details));
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
