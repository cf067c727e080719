/*
 * Plain data holder for one proportion option: a type reported on click, an icon code and label
 * for display, and header and selected flags that ProportionAdapter reads to choose the layout and
 * tint.
 */
package com.bravonex.app.videoedit.adapter;

public class ProportionItem {
    private int type;
    private int iconText;
    private String label;
    /**
     * Both flags start false until set through their setters.
     */
    private boolean header = false;
    private boolean selected = false;


    public ProportionItem(int type, int iconText, String label) {
        this.type = type;
        this.iconText = iconText;
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public int getIconText() {
        return iconText;
    }

    public String getLabel() {
        return label;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
