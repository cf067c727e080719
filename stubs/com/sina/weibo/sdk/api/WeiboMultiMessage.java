// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): WeiboMultiMessage.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
