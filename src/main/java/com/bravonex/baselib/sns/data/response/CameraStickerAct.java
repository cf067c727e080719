/*
 * A bare holder with public fields and no behaviour; any field that is never set stays null.
 */
package com.bravonex.baselib.sns.data.response;

import java.util.List;

/** A camera-sticker campaign: its gift icon, title and text, and the wow stickers it covers. */
public class CameraStickerAct {
    public String id;
    public String title;
    public String md;
    public String gift_icon;
    public List<String> wow_ids;
}
