/*
 * Lets a slotted view take per-slot listeners for whole-slot clicks and image clicks.
 */
package com.bravonex.app.material.promotion.callback;

public interface PromotionActionHandler {

    void setClickListener(int index, PromotionActionListener listener);
    void setImageClickListener(int index, PromotionActionListener listener);
}
