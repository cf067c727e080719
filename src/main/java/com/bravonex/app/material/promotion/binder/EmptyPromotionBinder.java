/*
 * Binder for the empty promotion type: it reports PromotionType.EMPTY, and its bind leaves
 * whatever item it is given untouched.
 */
package com.bravonex.app.material.promotion.binder;

import com.bravonex.app.material.promotion.PromotionType;
import com.bravonex.app.material.promotion.callback.PromotionBinder;
import com.bravonex.app.material.promotion.callback.PromotionItem;

public class EmptyPromotionBinder implements PromotionBinder<PromotionItem> {
    @Override
    public int getType() {
        return PromotionType.EMPTY;
    }

    @Override
    public void bind(PromotionItem obj) {
    }
}
