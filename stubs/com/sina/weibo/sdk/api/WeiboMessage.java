// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): WeiboMessage.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
