/*
 * Marker interface with no methods; EmptyPromotionBinder binds to it.
 */
package com.bravonex.app.material.promotion.callback;

public interface PromotionItem {
}
