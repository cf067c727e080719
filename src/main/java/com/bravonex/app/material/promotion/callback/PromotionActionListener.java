/*
 * Callback that receives the slot index a user chose in a view.
 */
package com.bravonex.app.material.promotion.callback;

public interface PromotionActionListener {
    public void onItemSelected(int index);
}
