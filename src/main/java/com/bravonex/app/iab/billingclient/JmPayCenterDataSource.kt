/*
 * Caches pay center products, payment methods and the user's order in shared mutable lists,
 * fetched through an ApiService that is created lazily on first use. syncProducts skips the
 * request while a successful load is under ten minutes old or an earlier fetch job is still
 * active. Otherwise it launches a GlobalScope job, waits for it, and replaces both lists only when
 * the response code is 0. syncPurchases does the same for the order list, but with no age check.
 */
package com.bravonex.app.iab.billingclient

import android.os.SystemClock
import com.bravonex.app.iab.client.BillingClientFactory
import com.bravonex.app.iab.api.ApiService
import com.bravonex.baselib.common.TheApplication
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object JmPayCenterDataSource {
    val productList = mutableListOf<JmProduct>()

    val paymentList = mutableListOf<JmPayment>()

    val purchaseList = mutableListOf<JmPayOrder>()

    val payClient: ApiService get() = payClientLazy.value

    private val payClientLazy: Lazy<ApiService> = lazy {
        BillingClientFactory().create(TheApplication.getAppContext())
    }

    /**
     * Used in place of a response when fetchPayCenter throws; its nonzero code makes loadSync skip
     * the list updates.
     */
    private val emptyCenterResp: JmPayCenterResp = JmPayCenterResp().apply {
        code = -1024
    }

    private val emptyOrderResp: JmPayOrderResp = JmPayOrderResp().apply {
        code = -1024
    }

    private var syncJob: Job? = null

    private var purchaseJob: Job? = null

    private var lastLoadTime: Long = 0L

    fun loadAsync(): Job = GlobalScope.launch {
        loadSync()
    }

    // True while the last successful load is less than ten minutes old.
    private fun isCacheFresh(): Boolean =
        lastLoadTime != 0L && SystemClock.elapsedRealtime() - lastLoadTime < 10 * 60 * 1000

    private fun updateLoadTime() {
        lastLoadTime = SystemClock.elapsedRealtime()
    }

    private suspend fun loadSync() {
        if (isCacheFresh()) {
            return
        }
        // An overlapping call returns at once while the running job goes on, so that caller does
        // not wait for the data.
        syncJob?.let { job ->
            if (job.isActive) {
                return
            }
        }
        syncJob = GlobalScope.launch {
            val resp = try {
                payClient.fetchPayCenter().await()
            } catch (e: Exception) {
                emptyCenterResp
            }
            if (resp.code == 0) {
                updateLoadTime()
                productList.clear()
                productList.addAll(resp.info.productList)
                paymentList.clear()
                paymentList.addAll(resp.info.paymentList)
            }
        }.also { it.join() }
    }

    /**
     * 获取购买记录
     */
    private suspend fun loadPurchaseSync() {
        purchaseJob?.let { job ->
            if (job.isActive) {
                return
            }
        }
        purchaseJob = GlobalScope.launch {
            val resp = try {
                payClient.fetchUserOrder().await()
            } catch (e: Exception) {
                emptyOrderResp
            }
            if (resp.code == 0) {
                purchaseList.clear()
                // Only the single order in the response is kept, so the list holds at most one
                // entry after a successful sync.
                purchaseList.add(resp.info)
            }
        }.also { it.join() }
    }

    /**
     * 同步商品列表信息
     */
    suspend fun syncProducts() {
        loadSync()
    }

    /**
     * 同步用户购买记录
     */
    suspend fun syncPurchases() {
        loadPurchaseSync()
    }
}
