package com.bravonex.app.iab.model;

import java.util.Locale;

/**
 * A product offered by the store: formatted price text, price in micros, free trial days, the
 * discount against the monthly plan and the price tier (-1 when the store gives none).
 */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final int freeTrialDays;
    private final int discountPercent;
    private final int priceTier;

    public SkuDetails(String sku, String title, String price, long priceAmountMicros, int freeTrialDays,
                      int discountPercent, int priceTier) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.freeTrialDays = freeTrialDays;
        this.discountPercent = discountPercent;
        this.priceTier = priceTier;
    }

    /** The same product as offered by any pay client; the price text is built from the micros. */
    public static SkuDetails from(com.bravonex.app.iab.api.SkuDetails d) {
        return new SkuDetails(d.getSku(), d.getTitle(),
                String.format(Locale.US, "%.2f", d.getPrice() / 1000000d), d.getPrice(), 0, -1, -1);
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public int getFreeTrialDays() {
        return freeTrialDays;
    }

    public int getTrialDays() {
        return freeTrialDays;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public int getPriceTier() {
        return priceTier;
    }
}
