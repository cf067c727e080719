/*
 * Resets three private fields of the PurchaseStatusLiveData singleton by reflection:
 * queryInProgress to false, billingClient and purchaseSubscription to null.
 */
package com.bravonex.app.resources;

import java.lang.reflect.Field;

/**
 * Test helper. A purchase query that an earlier test left running loses its last step when the looper is reset, so
 * it stays "in progress" for good and every later read only queues behind it.
 */
public final class PurchaseQueries {
    private PurchaseQueries() {
    }

    /** Drops a query cut off that way, so that the next read starts at once. */
    public static void clearCutOff() throws Exception {
        PurchaseStatusLiveData purchases = PurchaseStatusLiveData.getInstance();
        for (String name : new String[]{"queryInProgress", "billingClient", "purchaseSubscription"}) {
            Field f = PurchaseStatusLiveData.class.getDeclaredField(name);
            f.setAccessible(true);
            // Field.set rejects null for a primitive field, so the two nulled fields must be
            // object fields, while the boxed false is unboxed into queryInProgress.
            f.set(purchases, name.equals("queryInProgress") ? (Object) false : null);
        }
    }
}
