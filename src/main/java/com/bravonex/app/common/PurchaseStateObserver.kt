/*
 * Stores each purchase-state change on the view model, then starts an asynchronous recheck that
 * re-merges the stored layout packs.
 */
package com.bravonex.app.common

import androidx.lifecycle.Observer
import com.bravonex.app.iab.IabPurchaseState

object PurchaseStateObserver : Observer<IabPurchaseState> {
    override fun onChanged(value: IabPurchaseState) {
        handleStateChange(value)
    }

    private fun handleStateChange(state: IabPurchaseState?) {
        LayoutResourcesViewModel.purchaseState = state
        LayoutResourcesViewModel.checkListForPurchasedInfoChanged()
    }
}
