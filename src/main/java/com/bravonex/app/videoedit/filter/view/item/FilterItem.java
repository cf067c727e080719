/*
 * Base entry for the filter list. It holds a filter group, its id and a mutable selection flag,
 * plus a tint color derived once from the id in the constructor.
 */
package com.bravonex.app.videoedit.filter.view.item;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

public class FilterItem {

    private FilterGroupInfo groupInfo;

    private boolean selected = false;

    private int groupId;

    private int tintColor = 0;

    public FilterItem(FilterGroupInfo groupInfo, int groupId) {
        this.groupInfo = groupInfo;
        this.groupId = groupId;
        // The low 24 bits of groupId become the RGB and the top byte is replaced, so groupId
        // 0x123456 gives 0xB3123456.
        tintColor = (groupId & 0xFFFFFF)
                | 0xB3_000000;  //0.7 Alpha
    }

    public FilterGroupInfo getGroupInfo() {
        return groupInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getTintColor() {
        return tintColor;
    }

}
