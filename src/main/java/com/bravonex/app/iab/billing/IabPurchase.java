/*
 * A purchase reduced to its signed data, signature and purchase time.
 */
package com.bravonex.app.iab.billing;

public interface IabPurchase {
    String getSignedData();

    String getSignature();

    long getPurchaseTime();
}
