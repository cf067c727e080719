/*
 * Base for every background choice: a list index and a selected flag that the adapter draws and
 * the pages toggle.
 */
package com.bravonex.app.videoedit.backgroud.model;

public class BgItem {

    private int index = 0;
    private boolean selected = false;

    public BgItem(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
