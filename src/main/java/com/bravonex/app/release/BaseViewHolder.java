/*
 * Abstract RecyclerView holder; each subclass fills its own row views in bindItem, which
 * SlidingMenuAdapter calls with itself and the position.
 */
package com.bravonex.app.release;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindItem(BaseViewHolder holder, SlidingMenuAdapter adapter , int position);
}
