/*
 * Response wrapper whose data object becomes info; the code field comes from SnsBaseResponse.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.sns.data.response.SnsBaseResponse

data class JmPayCenterResp(
    @SerializedName("data") val info: JmPayCenterInfo = JmPayCenterInfo()
) : SnsBaseResponse()
