/*
 * A plain data holder for one decoration with public fields and no behaviour: its type, resource
 * or file paths, package, sticker info and where it came from.
 */
package com.bravonex.app.release;

import com.bravonex.app.resources.sticker.StickerInfo;

public class DecorationItem {
    public int type;
    public int resId;
    public int index;
    public String path;
    public String thumbnailPath;
    public String packageName;
    public StickerInfo stickerInfo;
    public boolean fromPackage;
    public boolean fromPreview;
    /** A sticker the user made on this device (free crop tiles and crops). */
    public boolean isLocal;
    public boolean hasExtra;
    public String extra;
}
