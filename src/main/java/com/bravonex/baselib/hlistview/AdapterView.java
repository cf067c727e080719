/*
 * Base for the horizontal list, holding the first visible adapter position, which the subclass's
 * layout keeps current, and the item-click listener; the position helpers add a child's index to
 * that first position.
 */
package com.bravonex.baselib.hlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/** A view whose children come from an Adapter, like android.widget.AdapterView, for the horizontal lists. */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Adapter position of child 0, written by AbsHListView's layout.
     */
    protected int mFirstPosition;
    private OnItemClickListener onItemClickListener;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract void setSelection(int position);

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null) {
            return false;
        }
        // The click sound plays only when a listener will handle the click.
        playSoundEffect(android.view.SoundEffectConstants.CLICK);
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public int getCount() {
        T adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // No adapter or an out-of-range position gives null rather than calling getItem.
        return adapter == null || position < 0 || position >= adapter.getCount() ? null : adapter.getItem(position);
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public int getLastVisiblePosition() {
        // With no children this is mFirstPosition - 1.
        return mFirstPosition + getChildCount() - 1;
    }

    /** The adapter position of a child view (or a view inside one), or -1. */
    public int getPositionForView(View view) {
        View child = view;
        // Climbs from a nested view to the direct child of this list; a view outside the list
        // reaches null and gives -1. E.g. child index 2 with first position 10 gives 12.
        while (child != null && child.getParent() != this) {
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        int index = child == null ? -1 : indexOfChild(child);
        return index < 0 ? -1 : mFirstPosition + index;
    }
}
