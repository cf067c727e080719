/*
 * Read-only product data: sku, title, price and type.
 */
package com.bravonex.app.iab.api;

/**
 * A product as a pay client offers it; the price is in micros of the currency.
 */
public interface SkuDetails {
    String getSku();

    String getTitle();

    long getPrice();

    int getType();
}
