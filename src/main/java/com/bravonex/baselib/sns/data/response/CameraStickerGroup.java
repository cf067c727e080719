/*
 * getStickerMaxId finds the group's newest sticker id, and needShowRedDot compares it with the id
 * AppPreferences stored for this tab's numeric id.
 */
package com.bravonex.baselib.sns.data.response;

import com.bravonex.baselib.prefs.AppPreferences;

import java.util.List;

/** A tab of the camera sticker list: its icons and member stickers. */
public class CameraStickerGroup {
    public String id;
    public String iconSelect;
    public String iconDeselect;
    public List<CameraStickerMember> StickerList;

    /**
     * Returns 0 for a null or empty list, skips null members and ignores ids below 1; members 3,
     * null and 7 give 7.
     */
    public int getStickerMaxId() {
        int max = 0;
        if (StickerList != null) {
            for (CameraStickerMember m : StickerList) {
                if (m != null && m.identifier > max) max = m.identifier;
            }
        }
        return max;
    }

    /** True when the group holds a sticker newer than the newest one seen when its tab was last clicked. */
    public boolean needShowRedDot() {
        try {
            return getStickerMaxId() > AppPreferences.getInstance().getWowTabClickMaxId(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
