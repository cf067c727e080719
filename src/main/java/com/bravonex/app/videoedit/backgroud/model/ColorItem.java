/*
 * A swatch choice holding one packed int color, which is compared with Color.BLACK and sent to
 * onColorSelected.
 */
package com.bravonex.app.videoedit.backgroud.model;

public class ColorItem extends BgItem {

    private int color;

    public ColorItem(int index, int color) {
        super(index);
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
