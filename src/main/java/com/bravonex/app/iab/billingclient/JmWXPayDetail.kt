/*
 * Carries the signed WeChat prepay parameters parsed from an order's paymentDetails JSON;
 * JmWXPayClient copies each field into a PayReq and rejects the order if any field is empty. The
 * JSON key package maps to pkg because package is a Kotlin keyword. equals and hashCode cover all
 * seven fields in the same order.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName

class JmWXPayDetail(@SerializedName("appid") val appId: String = "",
                    @SerializedName("noncestr") val nonceStr: String = "",
                    @SerializedName("package") val pkg: String = "",
                    @SerializedName("partnerid") val partnerId: String = "",
                    @SerializedName("prepayid") val prepayId: String = "",
                    @SerializedName("sign") val sign: String = "",
                    @SerializedName("timestamp") val timestamp: String = "") {

    /**
     * Seeds with appId's hash and folds in each later string as result = 31 * result + hash, so
     * field order changes the value.
     */
    override fun hashCode(): Int {
        var result = appId.hashCode()
        result = 31 * result + nonceStr.hashCode()
        result = 31 * result + pkg.hashCode()
        result = 31 * result + partnerId.hashCode()
        result = 31 * result + prepayId.hashCode()
        result = 31 * result + sign.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JmWXPayDetail) return false
        if (appId != other.appId) return false
        if (nonceStr != other.nonceStr) return false
        if (pkg != other.pkg) return false
        if (partnerId != other.partnerId) return false
        if (prepayId != other.prepayId) return false
        if (sign != other.sign) return false
        if (timestamp != other.timestamp) return false
        return true
    }

    override fun toString(): String {
        return "JmWXPayDetail(appId=$appId, nonceStr=$nonceStr, pkg=$pkg, partnerId=$partnerId, prepayId=$prepayId, sign=$sign, timestamp=$timestamp)"
    }

}
