package com.bravonex.app.videoedit.backgroud.view;

import android.content.Context;

import com.bravonex.app.videoedit.backgroud.model.BgItem;
import com.bravonex.app.videoedit.backgroud.BgAdapter;

import java.util.List;

/**
 * class for background feature page
 */
public class BgFeaturePage extends BgBasePage {

    /**
     * enum class for feature cell icon type
     */
    public enum IconType {
        DRAWABLE,
        ICON_FONT
    }

    /**
     * icon type of cell
     */
    private IconType iconType;
    
    /**
     * icon id of cell
     */
    private int iconId;


    /**
     * ctor
     */
    public BgFeaturePage(Context context, IconType type, int id,
                         BgAdapter.Callback callback) {
        
        // The icon fields are assigned only after the base constructor returns, so they are still
        // unset while it runs.
        super(context, callback);
        
        iconType = type;
        iconId = id;
    }

    /**
     * get icon type
     */
    public IconType getIconType() {
        return iconType;
    }

    /**
     * get icon id
     */
    public int getIconId() {
        return iconId;
    }

    @Override
    protected List<BgItem> getBgList() {
        // This page has no background items; callers of getBgList must accept null.
        return null;
    }

}
