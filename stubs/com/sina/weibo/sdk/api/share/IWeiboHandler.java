// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): IWeiboHandler.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
