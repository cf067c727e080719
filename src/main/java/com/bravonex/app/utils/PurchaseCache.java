/*
 * Holds a static, synchronized lookup of purchases by key; setItems stores the caller's map
 * itself, replacing the earlier one.
 */
package com.bravonex.app.utils;

import com.bravonex.app.iab.model.Purchase;

import java.util.HashMap;

@Deprecated
public class PurchaseCache {

    private static HashMap<String, Purchase> items = new HashMap<>();

    public static synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public static synchronized void setItems(HashMap<String, Purchase> items) {
        PurchaseCache.items = items;
    }
}
