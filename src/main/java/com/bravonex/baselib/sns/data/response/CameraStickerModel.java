/*
 * Public fields with no behaviour except two getters that return the logo urls as stored. is3D,
 * isDigFace and wowType are boxed Integers, so they stay null when unset, while hasVoice,
 * timeLimit and externalLinkStatus default to 0.
 */
package com.bravonex.baselib.sns.data.response;

import java.util.HashMap;

/** One camera face sticker as the sticker list JSON describes it. */
public class CameraStickerModel {
    public String identifier;
    public String author;
    public String pinned;
    public String path;
    public String zip_size;
    public String logo;
    public String big_logo;
    public String endTime;
    public String time_limit_background_color;
    public String unlockType;
    public int hasVoice;
    public int timeLimit;
    public Integer is3D;
    public Integer isDigFace;
    public Integer wowType;
    public HashMap<String, String> name;
    public int externalLinkStatus;
    public String externalBtnColor;
    public String externalTextColor;
    public String externalText;
    public String externalLink;
    public int externalJumpWay;

    public String getLogoUrl() { return logo; }

    public String getBigLogoUrl() { return big_logo; }
}
