/*
 * Holds an icon type and an icon id for a page whose strip has no items. getBgList returns null
 * and setupRecycler is never called, so no recycler or adapter exists and only the getters carry
 * data.
 */
package com.bravonex.app.videoedit.backgroud.view;

import android.content.Context;

import com.bravonex.app.videoedit.backgroud.BgAdapter;
import com.bravonex.app.videoedit.backgroud.model.BgItem;

import java.util.List;

public class IconPage extends BgBasePage {
    public enum IconType {
        DRAWABLE,
        ICON_FONT
    }

    private IconType iconType;
    private int iconId;

    public IconPage(Context context, IconType iconType, int iconId, BgAdapter.Callback callback) {
        super(context, callback);
        this.iconType = iconType;
        this.iconId = iconId;
    }

    public IconType getIconType() {
        return iconType;
    }

    public int getIconId() {
        return iconId;
    }

    @Override
    protected List<BgItem> getBgList() {
        return null;
    }
}
