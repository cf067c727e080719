package com.bravonex.app.material.promotion.callback;

import android.content.Context;

/**
 * Card view with numbered slots; setType receives the item count, not a PromotionType.
 */
public interface PromotionItemView {
    public void setType(int total);
    public void setHeader(String title);
    public void setImage(int index, String imageUrl);
    public void setTitle(int index, String title);
    public void setDescription(int index, String description);
    public void setButtonText(int index, String btnText);
    public Context getContext();
}
