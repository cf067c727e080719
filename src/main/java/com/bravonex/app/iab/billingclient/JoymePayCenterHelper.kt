/*
 * Connects the app's generic billing interfaces to a pay-center backend that offers WeChat and
 * Alipay channels. A purchase first checks for a logged-in profile, then hands off to
 * JoymePayCenterActivity. The activity gets this helper as its PayApi, so it can fetch an order,
 * pick a provider by channel and confirm the order through apiService. An inventory query
 * refreshes the purchase list and, if asked, the product list on the IO dispatcher, then wraps
 * each entry in OrderAdapter or ProductAdapter and fills an Inventory. The lists read here live in
 * JmPayCenterDataSource, and the sync calls refresh them just before they are read.
 */
package com.bravonex.app.iab.billingclient

import android.app.Activity
import com.bravonex.app.iab.IabResult
import com.bravonex.app.iab.Inventory
import com.bravonex.app.iab.api.ConsumeFinishedListener
import com.bravonex.app.iab.api.ConsumeMultiListener
import com.bravonex.app.iab.api.Purchase
import com.bravonex.app.iab.api.PurchaseFinishedListener
import com.bravonex.app.iab.api.QueryInventoryListener
import com.bravonex.app.iab.api.SetupFinishedListener
import com.bravonex.app.iab.api.SkuDetails
import com.bravonex.app.iab.client.ApiService
import com.bravonex.app.iab.client.BillingClient
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.sns.login.Injector
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class JoymePayCenterHelper : PayApi, BillingClient {
    /**
     * WeChat provider, built from the application context on first use; createPayProvider returns
     * this same instance for every WECHAT request.
     */
    private val billingClient: JmWXPayClient by lazy { JmWXPayClient(TheApplication.getAppContext()) }
    private val alipayHandler: JmAlipayClient by lazy { JmAlipayClient() }
    private val emptyValue by lazy { "" }
    private var available = true // 是否可以查询
    /**
     * Resolved from the data source on first use; fetchOrder and createOrder both go through it.
     */
    private val apiService: ApiService by lazy { JmPayCenterDataSource.payClient }

    override fun isSupported(): Boolean {
        return true
    }

    override fun setup(listener: SetupFinishedListener?) {
        // The load is not awaited: the listener gets code 0 straight away, so productList and
        // paymentList may still be empty when the first purchase starts.
        JmPayCenterDataSource.loadAsync()

        listener?.onIabSetupFinished(IabResult(0, ""))
    }

    override fun disconnect() {

    }

    override fun launchInAppPurchase(
        activity: Activity,
        productId: String,
        requestCode: Int,
        listener: PurchaseFinishedListener?,
        extraData: String?,
    ) {
        // requestCode and extraData are not forwarded, and an in-app purchase passes no extra SKUs
        // and no details map.
        launchGenericPurchaseFlow(activity, productId, null, ProductType.INAPP, listener, null)
    }

    override fun launchSubscriptionPurchase(
        activity: Activity,
        oldSku: String,
        skus: MutableList<String>?,
        requestCode: Int,
        listener: PurchaseFinishedListener?,
        extraData: String?,
        skuDetailsMap: java.util.HashMap<String, SkuDetails>?,
    ) {
        // oldSku becomes the product id shown by the pay activity; skuDetailsMap is forwarded to
        // it.
        launchGenericPurchaseFlow(activity, oldSku, skus, ProductType.SUBS, listener, skuDetailsMap)
    }

    override fun queryInventoryAsync(listener: QueryInventoryListener?) {
        val emptySkus = emptyList<String>()
        // With querySkuDetails false, only purchases are fetched and no product lookup happens.
        queryInventoryAsync(false, emptySkus, emptySkus, listener)
    }

    override fun queryInventoryAsync(
        querySkuDetails: Boolean,
        moreItemSkus: List<String>?,
        moreSusbscriptionSkus: List<String>?,
        listener: QueryInventoryListener?,
    ) {
        // When querying is off, the listener gets code 2 with a null inventory and no coroutine
        // starts.
        if (!available) {
            listener?.onQueryInventoryFinished(
                IabResult(
                    2,
                    ""
                ), null
            )
            return
        }
        // GlobalScope.launch runs on Dispatchers.Default, so the listener is called on a
        // background thread, never on the main thread.
        GlobalScope.launch {
            try {
                val inventory = queryInventorySyncInner(querySkuDetails, moreItemSkus, moreSusbscriptionSkus)
                listener?.onQueryInventoryFinished(
                    IabResult(
                        0,
                        ""
                    ), inventory
                )
            } catch (e: Exception) {
                // Any exception from the query is reported as code -1001 with a null inventory.
                listener?.onQueryInventoryFinished(
                    IabResult(
                        -1001,
                        ""
                    ), null
                )
            }
        }
    }

    override fun queryInventorySync(
        querySkuDetails: Boolean,
        moreItemSkus: MutableList<String>?,
        moreSusbscriptionSkus: MutableList<String>?,
    ): Inventory {
        // Failures are swallowed and an empty Inventory comes back, so a caller cannot tell a
        // failed query from having no purchases.
        return try {
            queryInventorySyncInner(querySkuDetails, moreItemSkus, moreSusbscriptionSkus)
        } catch (e: Exception) {
            Inventory()
        }
    }

    override fun consumeAsync(purchase: Purchase, listener: ConsumeFinishedListener?) {
        TODO("Not yet implemented")
    }

    override fun consumeOrdersAsync(purchases: MutableList<Purchase>, listener: ConsumeMultiListener?) {
        TODO("Not yet implemented")
    }

    private fun launchGenericPurchaseFlow(
        activity: Activity,
        productId: String,
        additionalSkus: List<String>?,
        productType: ProductType,
        listener: PurchaseFinishedListener?,
        skuDetailsMap: HashMap<String, SkuDetails>?,
    ) {
        AppLog.verbose("launchGenericPurchaseFlow products: ${JmPayCenterDataSource.productList} payments: ${JmPayCenterDataSource.paymentList}")
        val account = Injector.getInstance().profile
        // A null profile or a null access token ends the flow with -1007 "Not login", and no
        // activity is started.
        if (account?.accessToken == null) {
            listener?.onIabPurchaseFinished(IabResult(-1007, "Not login"), null)
        } else {
            // The flag tells the activity whether any payment methods were loaded; this helper is
            // passed in as the PayApi it calls back into.
            JoymePayCenterActivity
                .startPayActivity(activity, this, productId, JmPayCenterDataSource.paymentList.isNotEmpty(), listener, skuDetailsMap)
        }
    }

    private fun queryInventorySyncInner(
        querySkuDetails: Boolean,
        moreItemSkus: List<String>?,
        moreSusbscriptionSkus: List<String>?,
    ) = runBlocking {
        val purchases = queryPurchases()
        if (!querySkuDetails) {
            buildInventory(purchases, emptyList(), emptyList())
        } else {
            val productList = querySkuDetails(moreItemSkus ?: emptyList())
            val moreSubsDetailList = querySkuDetails(moreSusbscriptionSkus ?: emptyList())
            buildInventory(purchases, productList, moreSubsDetailList)
        }
    }

    private fun buildInventory(
        purchasesList: List<Purchase>,
        skuDetailsList: List<SkuDetails>,
        moreSkusDetails: List<SkuDetails>,
    ): Inventory {
        val inventory = Inventory()
        // Purchases are added first, then item details, then subscription details, in list order.
        purchasesList.forEach { purchase ->
            inventory.addPurchase(purchase)
        }
        skuDetailsList.forEach { skuDetails ->
            inventory.addSkuDetails(skuDetails)
        }
        moreSkusDetails.forEach { skuDetails ->
            inventory.addSkuDetails(skuDetails)
        }
        return inventory
    }

    private suspend fun querySkuDetails(skuDetailList: List<String>): List<SkuDetails> {
        // An empty id list returns at once with no network sync.
        if (skuDetailList.isEmpty()) {
            return emptyList()
        }
        return withContext(Dispatchers.IO) {
            // The requested ids only decide whether to sync; the result is every product in
            // productList. So two non-empty lists add the same products twice.
            JmPayCenterDataSource.syncProducts()
            JmPayCenterDataSource.productList.map { ProductAdapter(it) }
        }
    }

    private suspend fun queryPurchases(): List<Purchase> {
        return withContext(Dispatchers.IO) {
            // The sync runs on every call, so purchaseList is fresh before it is mapped.
            JmPayCenterDataSource.syncPurchases()
            JmPayCenterDataSource.purchaseList.map { OrderAdapter(it) }
        }
    }

    /**
     * Exposes a pay-center product through the SkuDetails interface the billing callers expect.
     */
    class ProductAdapter(private val product: JmProduct) : SkuDetails {
        override fun getSku(): String {
            return product.id
        }

        override fun getTitle(): String {
            return product.moneyDesc
        }

        override fun getPrice(): Long {
            // The stored amount is scaled by 10000, so a gMoney of 5 gives 50000.
            return product.gMoney * 10000
        }

        override fun getType(): Int {
            // Every product reports type 0, whether it was requested as an item or as a
            // subscription.
            return 0
        }
    }

    /**
     * Exposes a pay-center order as a Purchase; fields with no backend value return an empty
     * string or false.
     */
    class OrderAdapter(private val order: JmPayOrder) : Purchase {
        override fun getOrderId(): String {
            return order.id.toString()
        }

        override fun getProductId(): String {
            return order.productId
        }

        override fun getPurchaseTime(): Long {
            return order.expiredAt
        }

        override fun getPurchaseState(): Int {
            return order.status
        }

        override fun getDeveloperPayload(): String {
            return ""
        }

        override fun getSignature(): String {
            return ""
        }

        override fun getOriginalJson(): String {
            return ""
        }

        override fun isAutoRenewing(): Boolean {
            return false
        }
    }

    override fun fetchOrder(type: PayChannel, sku: String): Deferred<JmPayOrderResp> {
        // The channel's numeric value is sent to the backend as a string, together with the sku.
        return apiService.createPayOrder(type.value.toString(), sku)
    }

    override fun createPayProvider(type: PayChannel): com.bravonex.app.iab.billingclient.PayProvider {
        // The when covers both channels with no else branch, so adding a PayChannel value makes
        // this fail to compile until it is handled.
        return when (type) {
            PayChannel.WECHAT -> billingClient
            PayChannel.ALIPAY -> alipayHandler
        }
    }

    override fun createOrder(
        prepayId: String,
        orderId: String,
        token: String,
    ): Deferred<JmPayOrderResp> {
        // Sends the prepay id, the order id and the token to the backend's consume endpoint, and
        // returns its pending response.
        return apiService.consumePayOrder(prepayId, orderId, token)
    }
}
