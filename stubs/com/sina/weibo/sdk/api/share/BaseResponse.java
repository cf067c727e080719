// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): BaseResponse.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
}
