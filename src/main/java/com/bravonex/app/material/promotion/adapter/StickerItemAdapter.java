/*
 * Presents a sticker list to the promotion screen through PromotionDataSource by position. Title
 * is the display name, description is the local price and item type is the lock state. getCount
 * returns zero for a null list, but the other accessors index directly and need a position below
 * that count.
 */
package com.bravonex.app.material.promotion.adapter;

import com.bravonex.app.material.promotion.PromotionType;
import com.bravonex.app.material.promotion.callback.PromotionDataSource;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerList;

public class StickerItemAdapter implements PromotionDataSource<StickerInfo> {
    private StickerList stickers;

    public StickerItemAdapter(StickerList stickers) {
        this.stickers = stickers;
    }

    @Override
    public String getBannerUrl(int pos) {
        return stickers.get(pos).bannerUrl;
    }

    @Override
    public String  getLogoUrl(int pos)  {
        return stickers.get(pos).logoUrl;
    }

    @Override
    public String getTitle(int pos)  {
        return stickers.get(pos).getDisplayName();
    }

    @Override
    public String getDescription(int pos) {
        // The price string fills the description slot.
        return stickers.get(pos).localPrice;
    }

    @Override
    public int getCount() {
        // Guards the null case that the other accessors do not handle.
        return stickers == null ? 0 : stickers.size();
    }

    @Override
    public int getType() {
        return PromotionType.STICKER;
    }

    @Override
    public int getItemType(int pos) {
        // Lock state becomes the item type, so views can switch on it.
        return stickers.get(pos).getLockState();
    }

    @Override
    public StickerInfo getItem(int pos) {
        return stickers.get(pos);
    }
}
