package com.bravonex.app.iab.extra

import com.bravonex.app.iab.api.Purchase
import com.bravonex.app.iab.billingclient.JmPayCenterDataSource
import com.bravonex.app.iab.billingclient.JoymePayCenterHelper

/** Purchases made outside Play billing: the pay-center orders loaded so far. */
object ExtraPurchaseProvider {
    val purchases: List<Purchase>
        get() = JmPayCenterDataSource.purchaseList.map { JoymePayCenterHelper.OrderAdapter(it) }
}
