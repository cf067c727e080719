/*
 * Mutable holder of premium and per-product purchase state. Premium is set directly or taken from
 * a PremiumPayInfo. isPurchased answers per product from the product states and the set of bought
 * pack ids.
 */
package com.bravonex.app.iab;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of premium and per-product purchase state, as PurchaseStatusLiveData publishes it.
 */
public class IabPurchaseState {
    private boolean premium;
    private IabManager.PremiumPayInfo premiumPayInfo;
    private Map<String, ProductState> productStates = new HashMap<>();
    private Set<String> packPurchased = new HashSet<>();
    private Set<String> unpurchasedIds = new HashSet<>();

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public IabManager.PremiumPayInfo getPremiumPayInfo() {
        return premiumPayInfo;
    }

    public void setPremiumPayInfo(IabManager.PremiumPayInfo premiumPayInfo) {
        this.premiumPayInfo = premiumPayInfo;
        // Calls isPremium, which fixes that snapshot's cached value; a later setPremium here
        // overrides this holder without touching the snapshot.
        if (premiumPayInfo != null) premium = premiumPayInfo.isPremium();
    }

    public Map<String, ProductState> getProductStates() {
        return productStates;
    }

    public void setProductStates(Map<String, ProductState> productStates) {
        // Null becomes an empty map, so getProductIds and isPurchased never see a null map.
        this.productStates = productStates != null ? productStates : new HashMap<>();
    }

    public void setPackPurchased(Set<String> packPurchased) {
        this.packPurchased = packPurchased;
    }

    public void setUnpurchasedIds(Set<String> unpurchasedIds) {
        this.unpurchasedIds = unpurchasedIds;
    }

    /** Ids of the products with a known state. */
    public Set<String> getProductIds() {
        // A read-only view of the current map's keys, not a copy, so edits to that map show
        // through. After setProductStates, the view still reflects the old map.
        return Collections.unmodifiableSet(productStates.keySet());
    }

    public boolean isPurchased(String productId) {
        ProductState state = productStates.get(productId);
        // A product counts as bought when its state is owned or its id is in the pack set. The
        // pack set may be null after setPackPurchased(null).
        return (state != null && state.isOwned()) || (packPurchased != null && packPurchased.contains(productId));
    }
}
