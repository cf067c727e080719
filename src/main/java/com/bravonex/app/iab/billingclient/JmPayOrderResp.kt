/*
 * Response whose data object is one JmPayOrder, the single entry syncPurchases keeps.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.sns.data.response.SnsBaseResponse

data class JmPayOrderResp(
    @SerializedName("data")
    val info: JmPayOrder = JmPayOrder()
) : SnsBaseResponse()
