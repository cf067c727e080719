/*
 * Declares what a container of overlay items (stickers, text, watermarks, decorations) exposes:
 * its size and layout params, item lists and counts by kind, the selected item and the photo view,
 * and operations to add, delete, bring to front, deselect and redraw items.
 */
package com.bravonex.app.release;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public interface ItemHost {
    ViewGroup.LayoutParams getLayoutParams();

    int getWidth();

    int getHeight();

    List<BaseItem> getItems();

    List<BaseItem> getTextItems();

    List<BaseItem> getWaterMarkItems();

    List<BaseItem> getDeconItems();

    PhotoView getPhotoView();

    int getTextItemSize();

    int getGifItemCount();

    BaseItem getSelectedItem();

    void delStickerItem(String name);

    void delTextItem(TextItem textItem, boolean animation);

    void delDecoItems();

    int getItemsCount(ItemType itemType);

    ArrayList<BaseItem> getItems(ItemType itemType);

    void addItem(BaseItem baseItem);

    void bringItemToFront(BaseItem baseItem);

    void doItemChange(int itemsCount, BaseItem baseItem);

    void clearSelectedStatus();

    void onResume();

    boolean hasTextItem();

    boolean hasWatermarkItem();

    boolean hasStickerItem();

    void updateItemTranslationTo(int layoutPageWidth, int layoutPageHeight);

    void invalidate();
}
