/*
 * Holds a promotion row view for RecyclerView, adding no binding logic beyond the PromotionItem
 * type.
 */
package com.bravonex.app.material.promotion.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.material.promotion.callback.PromotionItem;

public class PromoteSimpleHolder extends RecyclerView.ViewHolder
    implements PromotionItem {

  public PromoteSimpleHolder(View view) {
    super(view);

  }
}
