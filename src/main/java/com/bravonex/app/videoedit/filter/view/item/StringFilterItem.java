/*
 * Filter list entry identified by a resource name string instead of an IFilterInfo object, plus a
 * locked flag; both are fixed at construction and the group data goes to FilterItem.
 */
package com.bravonex.app.videoedit.filter.view.item;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

public class StringFilterItem extends FilterItem {

    private String resourceName;
    private boolean locked = false;

    public StringFilterItem(FilterGroupInfo groupInfo, int groupId, String resourceName, boolean locked) {
        super(groupInfo, groupId);
        this.resourceName = resourceName;
        this.locked = locked;
    }

    public String getResourceName() {
        return resourceName;
    }

    public boolean isLocked() {
        return locked;
    }
}
