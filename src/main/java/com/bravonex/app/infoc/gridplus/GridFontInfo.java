/*
 * Records a font event carrying a page type, an action and a font name, and renders them as an
 * ampersand-joined key=value string under the name grid_font_android. The static report helper
 * builds an instance and hands it to the inherited report(), while mapFontType turns an int code
 * into the code these events carry.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

public class GridFontInfo extends BaseEvent {
    private byte fontPageType;
    private byte act;
    private String font;

    public GridFontInfo(byte fontPageType, byte act, String font) {
        this.fontPageType = fontPageType;
        this.act = act;
        this.font = font;
    }

    @Override
    public String getEventName() {
        return "grid_font_android";
    }

    @Override
    public String toString() {
        return "pagetype=" + fontPageType
                + "&act=" + act
                + "&font=" + font;
    }

    /**
     * Unlisted inputs such as 2, 6 or any negative value yield 0; for example 9 maps to 4 and 11
     * maps to 9.
     */
    public static int mapFontType(int type) {
        int fontType = 0;
        switch (type) {
            case 0:
                fontType = 1;
                break;
            case 1:
                fontType = 3;
                break;
            case 3:
                fontType = 5;
                break;
            case 4:
                fontType = 6;
                break;
            case 5:
                fontType = 2;
                break;
            case 9:
                fontType = 4;
                break;
            case 10:
                fontType = 7;
                break;
            case 11:
                fontType = 9;
                break;
            default:
                fontType = 0;
                break;
        }
        return fontType;
    }

    public static void report(byte fontPageType, byte act, String font) {
        new GridFontInfo(fontPageType, act, font).report();
    }
}
