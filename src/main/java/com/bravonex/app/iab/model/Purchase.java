package com.bravonex.app.iab.model;

public interface Purchase {
    String getSku();

    int getPurchaseState();

    long getPurchaseTime();

    String getOrderId();

    String getPurchaseToken();

    String getSignature();

    String getOriginalJson();

    boolean isAutoRenewing();

    String getDeveloperPayload();

    String getToken();

    String getPackageName();
}
