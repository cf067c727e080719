/*
 * Filter list entry that adds an IFilterInfo to the group data and tint kept by FilterItem; the
 * constructor hands the group fields to the base before storing the filter info.
 */
package com.bravonex.app.videoedit.filter.view.item;

import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

public class FilterInfoItem extends FilterItem {

    private IFilterInfo filterInfo;

    public FilterInfoItem(FilterGroupInfo groupInfoV2, int groupId, IFilterInfo filterInfo) {
        super(groupInfoV2, groupId);
        this.filterInfo = filterInfo;
    }

    public IFilterInfo getFilterInfo() {
        return filterInfo;
    }
}
