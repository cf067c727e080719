/*
 * Presents a filter group list to the promotion screen through PromotionDataSource by position.
 * The title comes straight from the group's name field, the description is its local price and the
 * item type is its lock state. Only getCount guards against a null list; the other accessors
 * expect a position below that count.
 */
package com.bravonex.app.material.promotion.adapter;

import com.bravonex.app.material.promotion.PromotionType;
import com.bravonex.app.material.promotion.callback.PromotionDataSource;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;

public class FilterItemAdapter implements PromotionDataSource<FilterGroupInfo> {
    private FilterGroupList filterGroups;

    public FilterItemAdapter(FilterGroupList filterGroups) {
        this.filterGroups = filterGroups;
    }

    @Override
    public String getBannerUrl(int pos) {
        return filterGroups.get(pos).bannerUrl;
    }

    @Override
    public String  getLogoUrl(int pos)  {
        return filterGroups.get(pos).logoUrl;
    }

    @Override
    public String getTitle(int pos)  {
        // Uses the raw name field, unlike the sticker and background adapters, which call
        // getDisplayName.
        return filterGroups.get(pos).name;
    }

    @Override
    public String getDescription(int pos) {
        return filterGroups.get(pos).localPrice;
    }

    @Override
    public int getCount() {
        // Zero for a null list keeps the screen from indexing into it.
        return filterGroups == null ? 0 : filterGroups.size();
    }

    @Override
    public int getType() {
        return PromotionType.FILTER;
    }

    @Override
    public int getItemType(int pos) {
        // Lock state serves as the item type for this row.
        return filterGroups.get(pos).getLockState();
    }

    @Override
    public FilterGroupInfo getItem(int pos) {
        return filterGroups.get(pos);
    }
}
