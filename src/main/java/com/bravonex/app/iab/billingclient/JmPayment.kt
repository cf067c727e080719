/*
 * Describes one payment method a client can offer, filled by Gson from JSON keys such as pay_type
 * and currency_type, with each field defaulting to zero, an empty string or an empty list.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName

/** 客户端支付方式，如"微信支付"、"支付宝支付"等 */
class JmPayment(@SerializedName("id") val id: String = "0", @SerializedName("name") val name: String = "",
                @SerializedName("pay_type") val payType: Int = 0,
                @SerializedName("currency_type") val currencyType: List<String> = emptyList(),
                @SerializedName("icon") val icon: String = "") {

    /**
     * Combines all five fields with the 31-multiplier scheme so that instances equal under equals
     * share a hash; currencyType hashes by its elements.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + payType
        result = 31 * result + currencyType.hashCode()
        result = 31 * result + icon.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JmPayment) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (payType != other.payType) return false
        if (currencyType != other.currencyType) return false
        if (icon != other.icon) return false
        return true
    }

    override fun toString(): String {
        return "JmPayment(id=$id, name=$name, payType=$payType, currencyType=$currencyType, icon=$icon)"
    }
}
