/*
 * Holds a product's description, name and type from JSON as a data class, so equality and hashing
 * come from the three constructor fields.
 */
package com.bravonex.app.iab.billingclient

import com.google.gson.annotations.SerializedName

/** 商品的额外信息 */
data class JmProductExtraInfo(@SerializedName("product_desc") val desc: String = "",
                              @SerializedName("product_name") val name: String = "",
                              @SerializedName("product_type") val type: String = "") {
    override fun toString(): String {
        return "JmProductExtraInfo(desc=$desc, name=$name, type=$type)"
    }
}
