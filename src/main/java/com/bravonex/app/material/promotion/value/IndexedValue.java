package com.bravonex.app.material.promotion.value;

/**
 * Pairs a value with an int; CardPromotionBinder passes the data source type here, not the item
 * position.
 */
public class IndexedValue<T> {
    private T value;
    private int index;

    public IndexedValue(int index, T value) {
        this.value = value;
        this.index = index;
    }

    public T getValue() {
        return value;
    }


    public int getIndex() {
        return index;
    }

}
