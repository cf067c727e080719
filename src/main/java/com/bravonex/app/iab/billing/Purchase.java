/*
 * A purchase as its order id and purchase token.
 */
package com.bravonex.app.iab.billing;

public interface Purchase {
    String getOrderId();

    String getPurchaseToken();
}
