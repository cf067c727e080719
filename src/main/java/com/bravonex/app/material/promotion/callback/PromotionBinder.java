/*
 * Reports a type code and writes data onto an item of type T.
 */
package com.bravonex.app.material.promotion.callback;

public interface PromotionBinder<T> {
    public int getType();
    public void bind(T item);
}
