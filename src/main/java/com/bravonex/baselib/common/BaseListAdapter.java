/*
 * Keeps its own copy of the rows: setItems and addItems copy from the given list, so later edits
 * to the caller's list are not seen.
 */
package com.bravonex.baselib.common;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A RecyclerView adapter over a plain list. While autoNotify is on, every change redraws the list;
 * callers that make several changes switch it off and notify once.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    /**
     * getItems returns this very list, so changes made through it skip notification and the caller
     * must notify.
     */
    private final List items = new ArrayList();
    private boolean autoNotify = true;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public void setAutoNotify(boolean autoNotify) {
        this.autoNotify = autoNotify;
    }

    private void changed() {
        if (autoNotify) notifyDataSetChanged();
    }

    public List getItems() {
        return items;
    }

    public Object getItem(int position) {
        // An out-of-range position, including -1 (RecyclerView.NO_POSITION), gives null instead of
        // throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List list) {
        items.clear();
        if (list != null) items.addAll(list);
        changed();
    }

    public void setItems(Object[] array) {
        // A null array clears the rows, as a null list does.
        setItems(array == null ? null : Arrays.asList(array));
    }

    public void addItems(List list) {
        // A null list still triggers a notification, so the view is redrawn unchanged.
        if (list != null) items.addAll(list);
        changed();
    }

    public void clear() {
        items.clear();
        changed();
    }
}
