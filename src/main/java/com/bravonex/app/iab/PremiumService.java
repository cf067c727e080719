/*
 * Singleton that passes IabManager's state to callers; each call builds a fresh PremiumPayInfo
 * snapshot from the current inventory.
 */
package com.bravonex.app.iab;

import com.bravonex.app.iab.data.Purchase;

/**
 * Premium state for the editor panels, as IabManager holds it.
 */
public class PremiumService {
    private static final PremiumService instance = new PremiumService();

    public static PremiumService getIns() {
        return instance;
    }

    public IabManager.PremiumPayInfo getPremiumPayInfo() {
        return IabManager.getInstance().getPremiumPayInfo();
    }

    public Purchase getCurrentPurchase() {
        return IabManager.getInstance().getPurchase();
    }
}
