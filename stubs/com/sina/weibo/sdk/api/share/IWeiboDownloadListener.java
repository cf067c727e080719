// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): IWeiboDownloadListener.
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {
    void onCancel();
}
