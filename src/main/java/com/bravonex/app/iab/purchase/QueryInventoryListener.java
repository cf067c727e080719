package com.bravonex.app.iab.purchase;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.Inventory;

public interface QueryInventoryListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
