/*
 * Presents a background list to the promotion screen through PromotionDataSource, one entry per
 * position. The title is the display name, the description is the local price string and the item
 * type is the lock state. Only getCount tolerates a null list; every other accessor indexes the
 * list directly, so positions must stay below getCount.
 */
package com.bravonex.app.material.promotion.adapter;

import com.bravonex.app.material.promotion.PromotionType;
import com.bravonex.app.material.promotion.callback.PromotionDataSource;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesList;

public class BackgroundItemAdapter implements PromotionDataSource<BackgroundResourcesInfo> {

    private BackgroundResourcesList background;

    public BackgroundItemAdapter(BackgroundResourcesList bgList) {
        background = bgList;
    }

    @Override
    public String getBannerUrl(int pos) {
        return background.get(pos).bannerUrl;
    }

    @Override
    public String  getLogoUrl(int pos)  {
        return background.get(pos).logoUrl;
    }

    @Override
    public String getTitle(int pos)  {
        return background.get(pos).getDisplayName();
    }

    @Override
    public String getDescription(int pos) {
        // The description slot carries the localized price, not descriptive text.
        return background.get(pos).localPrice;
    }

    @Override
    public int getCount() {
        // A null list counts as zero items, so a caller that checks the count never reaches the
        // unguarded accessors.
        return background == null ? 0 : background.size();
    }

    @Override
    public int getType() {
        return PromotionType.BACKGROUND;
    }

    @Override
    public int getItemType(int pos) {
        // The lock state doubles as the view type, letting locked and unlocked backgrounds render
        // differently.
        return background.get(pos).getLockState();
    }

    @Override
    public BackgroundResourcesInfo getItem(int pos) {
        return background.get(pos);
    }
}
