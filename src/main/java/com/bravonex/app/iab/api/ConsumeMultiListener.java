/*
 * Callback for a batch consume, giving the purchases and their results as two lists.
 */
package com.bravonex.app.iab.api;

import com.bravonex.app.iab.IabResult;

import java.util.List;

public interface ConsumeMultiListener {
    void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
}
