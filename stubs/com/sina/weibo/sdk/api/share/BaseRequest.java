// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): BaseRequest.
package com.sina.weibo.sdk.api.share;

public class BaseRequest {
    public String transaction;
}
