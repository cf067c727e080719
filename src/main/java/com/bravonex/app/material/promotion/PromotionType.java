package com.bravonex.app.material.promotion;

/** Kinds of rows on the material promotion page; they are also the adapters' view types. */
public final class PromotionType {
    public static final int EMPTY = 0;
    public static final int CARD = 1;
    public static final int STICKER = 2;
    public static final int BACKGROUND = 3;
    public static final int FILTER = 4;
    public static final int TEMPLATE = 5;

    private PromotionType() {
    }
}
