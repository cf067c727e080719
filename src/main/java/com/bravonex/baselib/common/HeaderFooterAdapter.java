/*
 * Wraps another RecyclerView adapter so fixed header views come before its rows and footer views
 * after them. Positions split into three ranges: headers first, then the wrapped rows, then
 * footers. getItemViewType encodes each header or footer by its index, and onCreateViewHolder
 * decodes that index back to the view. Wrapped rows are created and bound by the wrapped adapter
 * at their inner position. The observer registered in the constructor re-announces the wrapped
 * adapter's changes shifted by the header count until release is called.
 */
package com.bravonex.baselib.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Wraps an adapter with header rows before and footer rows after its items; the wrapped adapter's changes are forwarded with the header offset. */
public class HeaderFooterAdapter<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A header at position p gets type TYPE_HEADER + p and footer k gets TYPE_FOOTER + k, so a
     * type can be turned back into a list index. For example, with 2 headers, 5 items and 1
     * footer, position 1 gives TYPE_HEADER + 1 and position 7 gives TYPE_FOOTER + 0. The wrapped
     * adapter's own types must stay outside these two ranges.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1000;
    private final T wrapped;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    /**
     * Kept so that release can unregister this same instance.
     */
    private final RecyclerView.AdapterDataObserver observer;

    public HeaderFooterAdapter(T wrapped) {
        this.wrapped = wrapped;
        wrapped.registerAdapterDataObserver(observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                // Inner positions are shifted by the header count: with 2 headers, a change at
                // inner position 0 is announced at position 2.
                notifyItemRangeChanged(start + headers.size(), count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start + headers.size(), count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start + headers.size(), count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                // A moved range is announced as a full refresh, not as a shifted move.
                notifyDataSetChanged();
            }
        });
    }

    public T getWrappedAdapter() {
        return wrapped;
    }

    /**
     * No notify call is made, so the rows show the new view only once this adapter is notified.
     */
    public void addHeaderView(View view) {
        headers.add(view);
    }

    public void addFooterView(View view) {
        footers.add(view);
    }

    public boolean containsFooterView(View view) {
        return footers.contains(view);
    }

    public void removeFooterView(View view) {
        footers.remove(view);
    }

    public void removeAllHeaderViews() {
        headers.clear();
    }

    public void removeAllFooterViews() {
        footers.clear();
    }

    /** Stops following the wrapped adapter's changes. */
    public void release() {
        // Until this runs, the wrapped adapter holds the observer, and the observer refers to this
        // adapter.
        wrapped.unregisterAdapterDataObserver(observer);
    }

    @Override
    public int getItemCount() {
        return headers.size() + wrapped.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Negative for headers, and at or past the wrapped count for footers. For example, with 2
        // headers and 5 items, position 7 gives inner 5, which is footer 0.
        int inner = position - headers.size();
        if (inner < 0) return TYPE_HEADER + position;
        if (inner >= wrapped.getItemCount()) return TYPE_FOOTER + inner - wrapped.getItemCount();
        return wrapped.getItemViewType(inner);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The range test matches only indexes of views currently in the list; any other type goes
        // to the wrapped adapter.
        if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + headers.size()) {
            return new FixedHolder(headers.get(viewType - TYPE_HEADER));
        }
        if (viewType >= TYPE_FOOTER && viewType < TYPE_FOOTER + footers.size()) {
            return new FixedHolder(footers.get(viewType - TYPE_FOOTER));
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders already carry their fixed view, so only wrapped rows are
        // bound, at the position minus the header count.
        if (!(holder instanceof FixedHolder)) {
            wrapped.onBindViewHolder(holder, position - headers.size());
        }
    }

    /**
     * Holds a header or footer view as it is; the same view object serves as this holder's
     * itemView.
     */
    private static class FixedHolder extends RecyclerView.ViewHolder {
        FixedHolder(View view) {
            super(view);
        }
    }
}
