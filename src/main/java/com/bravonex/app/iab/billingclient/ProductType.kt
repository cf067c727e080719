package com.bravonex.app.iab.billingclient

/** 可售商品类型 */
internal enum class ProductType(type: String) {
    /** One-time purchase */
    INAPP("inapp"),
    /** Subscription */
    SUBS("subs")
}
