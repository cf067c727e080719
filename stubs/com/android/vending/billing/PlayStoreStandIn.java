/* Stand-in for the Google Play billing service (the Play Store app), which is not on this host: it offers the
 * two premium plans at fixed store prices and answers unpaid. No purchase is ever confirmed unless a test itself
 * calls confirmPurchasesForTest(true). */
package com.android.vending.billing;

import com.bravonex.app.iab.data.Purchase;
import com.bravonex.app.iab.model.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private static final String[][] CATALOG = {
            {"com.elmevia.collagemaker.monthly", "Premium (monthly)", "$3.99", "3990000"},
            {"com.elmevia.collagemaker.annual", "Premium (annual)", "$29.99", "29990000"},
    };
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean confirmPurchases;

    private PlayStoreStandIn() {}

    /** Test hook: lets the store confirm the purchases launched after this call. */
    public static synchronized void confirmPurchasesForTest(boolean confirm) {
        confirmPurchases = confirm;
    }

    public static synchronized void reset() {
        confirmPurchases = false;
        owned.clear();
    }

    public static synchronized List<SkuDetails> getSkuDetails(List<String> skus) {
        List<SkuDetails> out = new ArrayList<>();
        for (String[] p : CATALOG) {
            if (skus == null || skus.contains(p[0])) out.add(new SkuDetails(p[0], p[1], p[2], Long.parseLong(p[3]), 0, -1, -1));
        }
        return out;
    }

    public static synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(owned.values());
    }

    /** Returns the response code; a confirmed purchase is then owned. */
    public static synchronized int buy(String sku, String packageName, String developerPayload) {
        if (!confirmPurchases) return USER_CANCELED;
        long now = System.currentTimeMillis();
        String token = "token-" + sku + "-" + now;
        owned.put(sku, new Purchase(sku, Purchase.STATE_PURCHASED, now, true, token, "GPA." + now, packageName,
                developerPayload, "", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}"));
        return OK;
    }

    public static synchronized Purchase getPurchase(String sku) {
        return owned.get(sku);
    }

    public static synchronized boolean consume(String sku) {
        return owned.remove(sku) != null;
    }
}
