/*
 * Caches findViewById results on each row view, for use in list binding.
 */
package com.bravonex.baselib.common;

import android.util.SparseArray;
import android.view.View;

import com.bravonex.baselib.R;

/** Child-view lookup for recycled list rows: each row keeps the children found so far in a keyed tag. */
public final class ViewUtil {
    private ViewUtil() {
    }

    /** The child of row with this id (cached on the row after the first lookup), or null. */
    @SuppressWarnings("unchecked")
    public static View findView(View row, int id) {
        // The cache is stored under a resource-id key, so it does not clash with the row's plain
        // tag.
        SparseArray<View> found = (SparseArray<View>) row.getTag(R.id.view_util_children);
        if (found == null) {
            found = new SparseArray<>();
            row.setTag(R.id.view_util_children, found);
        }
        View child = found.get(id);
        // Only found views are cached, so a missing id is searched again on every call. A view
        // swapped in later under a cached id is not seen.
        if (child == null) {
            child = row.findViewById(id);
            if (child != null) found.put(id, child);
        }
        return child;
    }
}
