package com.bravonex.imagelib.filter.base;

import android.util.SparseArray;

/**
 * The class contains the values, keyed by int, which are used when creating
 * new filter instances.
 *
 */
public class FilterParams {
    /**
     * SparseArray maps int keys without boxing them; a key that was never set reads back as null.
     */
    private final SparseArray<Object> values = new SparseArray<>();

    /**
     * Setting an existing key replaces its value.
     */
    public void setValue(int key, Object value) {
        values.put(key, value);
    }

    public Object getValue(int key) {
        return values.get(key);
    }
}
