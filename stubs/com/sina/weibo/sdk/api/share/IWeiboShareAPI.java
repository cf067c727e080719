// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): IWeiboShareAPI (an interface in the SDK). Weibo is not installed here: every check says so and no request is sent.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboShareException;

public class IWeiboShareAPI {
    final Context context;
    final String appKey;
    IWeiboDownloadListener downloadListener;

    IWeiboShareAPI(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    public boolean isWeiboAppInstalled() {
        return false;
    }

    public boolean isWeiboAppSupportAPI() {
        return false;
    }

    public int getWeiboAppSupportAPI() {
        return -1;
    }

    public boolean registerApp() {
        return false;
    }

    public boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException {
        throw new WeiboShareException("Weibo is not installed");
    }

    public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
        downloadListener = listener;
    }

    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
        return false;
    }

    public boolean sendRequest(BaseRequest request) {
        return false;
    }
}
