package com.bravonex.baselib.sns.data.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A store receipt sent to the pay server for validation.
 */
class IabReceiptPayload(
    @Expose @SerializedName("type") var type: Int = 0,
    @Expose @SerializedName("purchaseData") var purchaseData: String? = null,
    @Expose @SerializedName("signature") var signature: String? = null,
    @Expose @SerializedName("productId") var productId: String? = null,
)
