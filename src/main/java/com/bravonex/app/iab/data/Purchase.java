package com.bravonex.app.iab.data;

/**
 * One purchase as the store reports it. Purchase state 1 is purchased, 2 pending; anything else
 * is not (or no longer) paid.
 */
public class Purchase implements com.bravonex.app.iab.api.Purchase, com.bravonex.app.iab.model.Purchase,
        com.bravonex.app.iab.billing.IabPurchase,
        com.bravonex.app.iab.billing.Purchase {
    public static final int STATE_PURCHASED = 1;
    public static final int STATE_PENDING = 2;

    private final String sku;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean autoRenewing;
    private final String token;
    private String orderId = "";
    private String packageName = "";
    private String developerPayload = "";
    private String signature = "";
    private String originalJson = "";

    public Purchase(String sku, int purchaseState, long purchaseTime, boolean autoRenewing, String token) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
        this.token = token;
    }

    public Purchase(String sku, int purchaseState, long purchaseTime, boolean autoRenewing, String token,
                    String orderId, String packageName, String developerPayload, String signature, String originalJson) {
        this(sku, purchaseState, purchaseTime, autoRenewing, token);
        this.orderId = orderId;
        this.packageName = packageName;
        this.developerPayload = developerPayload;
        this.signature = signature;
        this.originalJson = originalJson;
    }

    /** The same purchase as reported by any pay client. */
    public static Purchase from(com.bravonex.app.iab.api.Purchase p) {
        if (p instanceof Purchase) return (Purchase) p;
        return new Purchase(p.getProductId(), p.getPurchaseState(), p.getPurchaseTime(), p.isAutoRenewing(), p.getOrderId(),
                p.getOrderId(), "", p.getDeveloperPayload(), p.getSignature(), p.getOriginalJson());
    }

    public String getSku() {
        return sku;
    }

    public String getProductId() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getToken() {
        return token;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignedData() {
        return originalJson;
    }

    /** End of the period paid for: a year or a month after the purchase for subscriptions; 0 (no date) otherwise. */
    public long getExpireTime() {
        long day = 24L * 60 * 60 * 1000;
        if (com.bravonex.app.iab.IabUtils.isYearlySubscription(sku)) return purchaseTime + 365 * day;
        if (com.bravonex.app.iab.IabUtils.isMonthlySubscription(sku)) return purchaseTime + 30 * day;
        return 0;
    }
}
