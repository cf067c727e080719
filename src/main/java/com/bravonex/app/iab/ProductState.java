/*
 * Pairs a product's store purchase with an optional detail for a purchase made another way; either
 * one can make the product owned.
 */
package com.bravonex.app.iab;

import com.bravonex.app.iab.model.Purchase;

/**
 * What is known about one product: its store purchase, or a detail for products bought another
 * way (points).
 */
public class ProductState {
    private Purchase purchase;
    private ProductStateDetail detail;

    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public ProductStateDetail getDetail() {
        return detail;
    }

    public void setDetail(ProductStateDetail detail) {
        this.detail = detail;
    }

    /** Bought through the store (state 1) or by points. */
    public boolean isOwned() {
        // Any detail counts as owned, whatever the purchase. Otherwise the purchase must be in the
        // purchased state, so a pending one does not count.
        return detail != null || (purchase != null && purchase.getPurchaseState() == com.bravonex.app.iab.data.Purchase.STATE_PURCHASED);
    }

    /**
     * Carries only the product id of such a purchase.
     */
    public static class ProductStateDetail {
        private String productId;

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }
    }
}
