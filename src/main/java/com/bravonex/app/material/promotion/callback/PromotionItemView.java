/*
 * View contract driven by CardPromotionBinder: a header and item count for the whole card, then
 * image, title, description and button text per slot index, plus a Context for string resources.
 */
package com.bravonex.app.material.promotion.callback;

import android.content.Context;

/**
 * Card view with numbered slots.
 */
public interface PromotionItemView {
    public void setItemCount(int count);
    public void setHeader(String title);
    public void setImage(int index, String imageUrl);
    public void setTitle(int index, String title);
    public void setDescription(int index, String description);
    public void setButtonText(int index, String btnText);
    public Context getContext();
}
