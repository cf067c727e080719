/*
 * Read-only view of a purchase: order, product, time, state, signature, raw JSON and auto-renew
 * flag.
 */
package com.bravonex.app.iab.api;

/**
 * A purchase as a pay client (Play, WeChat/Alipay pay centre) reports it.
 */
public interface Purchase {
    String getOrderId();

    String getProductId();

    long getPurchaseTime();

    int getPurchaseState();

    String getDeveloperPayload();

    String getSignature();

    String getOriginalJson();

    boolean isAutoRenewing();
}
