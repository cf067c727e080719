/*
 * A built-in pattern: value is a drawable id shown as the thumbnail, and a tap reports group
 * together with index.
 */
package com.bravonex.app.videoedit.backgroud.model;

public class PresetItem extends BgItem {

    private int value;
    private int group;

    public PresetItem(int index, int group, int resId) {
        super(index);
        this.value = resId;
        this.group = group;
    }

    public int getValue() {
        return value;
    }

    public int getGroup() {
        return group;
    }
}
