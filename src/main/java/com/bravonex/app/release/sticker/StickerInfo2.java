/*
 * Holds one sticker group's name, path, type and the decoration items listed for it.
 */
package com.bravonex.app.release.sticker;

import com.bravonex.app.release.DecorationItem;

import java.util.ArrayList;
import java.util.List;

public class StickerInfo2
{
    public List<DecorationItem> items = new ArrayList();
    public String name;
    public String path;
    public int type;

}
