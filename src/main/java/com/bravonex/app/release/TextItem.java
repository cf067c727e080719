package com.bravonex.app.release;

import android.content.Context;

/** A text on the editor canvas. */
public class TextItem extends BaseItem {

    public TextItem(Context context) {
        super(context);
        setItemType(ItemType.TextType.INSTANCE);
    }
}
