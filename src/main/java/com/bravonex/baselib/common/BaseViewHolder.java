/*
 * Caches child views by id for each row, so repeated binds skip findViewById after the first
 * lookup; findView is the same lookup under another name.
 */
package com.bravonex.baselib.common;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public View findView(int id) {
        return getView(id);
    }
}
