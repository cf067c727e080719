// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): TextObject.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
