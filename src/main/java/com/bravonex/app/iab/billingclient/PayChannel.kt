package com.bravonex.app.iab.billingclient

/**
 * 支付渠道。
 * <p/>
 * 这些渠道依次包括：微信、支付宝
 * */
enum class PayChannel(val value: Int) {
    /** 微信 */
    WECHAT(431),
    /** 支付宝 */
    ALIPAY(432)
}
