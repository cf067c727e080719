/*
 * Gson request body that sends a store purchase receipt together with an email and a new-user
 * time. Each property is marked @Expose and mapped to its JSON key by @SerializedName. The receipt
 * nests the device and store details, and those hold an AosReceipt with the purchase data and its
 * signature.
 */
package com.bravonex.baselib.sns.data.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Top-level payload; receipt stays null until a caller fills it in.
 */
class PremiumInfoReceiptPayload {
    @Expose
    @SerializedName("receipt")
    var receipt: Receipt? = null

    @Expose
    @SerializedName("email")
    var email: String? = ""

    /**
     * Kept as a string whose default is "0", not as a number.
     */
    @Expose
    @SerializedName("new_user_time")
    var newUserTime: String? = "0"

    /**
     * Serialized under "receipt". Its fields are nullable, and Gson leaves null fields out by
     * default.
     */
    class Receipt(
        @Expose
        @SerializedName("aos_receipt")
        var aosReceipt: AosReceipt? = null,
        @Expose
        @SerializedName("version")
        var version: String? = null,
        @Expose
        @SerializedName("country")
        var country: String? = null,
        @Expose
        @SerializedName("locale")
        var locale: String? = null,
        @Expose
        @SerializedName("platform")
        var platform: String? = null,
        @Expose
        @SerializedName("platform_version")
        var platformVersion: String? = null,
        @Expose
        @SerializedName("store_source")
        var storeSource: String? = "google play")

    /**
     * Both strings are non-null and go out under the keys "purchaseData" and "signature".
     */
    class AosReceipt(
        @Expose
        @SerializedName("purchaseData")
        val purchaseData: String,
        @Expose
        @SerializedName("signature")
        val signature: String
    )
}
