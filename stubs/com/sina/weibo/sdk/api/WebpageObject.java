// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): WebpageObject.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
