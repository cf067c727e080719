package com.bravonex.app.material.promotion.value;

/**
 * Pairs a value with the PromotionType of its data source.
 */
public class IndexedValue<T> {
    private T value;
    private int type;

    public IndexedValue(int type, T value) {
        this.value = value;
        this.type = type;
    }

    public T getValue() {
        return value;
    }


    public int getType() {
        return type;
    }

}
