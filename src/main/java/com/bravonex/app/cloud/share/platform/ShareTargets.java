/*
 * Routes a web-page share by a package key. The two WECHAT keys go to WXShareHelper, which
 * receives the key. WEIBO opens WBShareActivity with the content as an extra, and QQ goes to
 * QqShare. Every other key, MORE included, builds a plain-text system chooser. The static getters
 * hand out the exact strings the switch matches.
 */
package com.bravonex.app.cloud.share.platform;

import android.app.Activity;
import android.content.Intent;

import com.bravonex.cloudlib.common.ShareContent;
import com.bravonex.cloudlib.share.QqShare;
import com.bravonex.cloudlib.wechat.WXShareHelper;
import com.bravonex.cloudlib.weibo.WBShareActivity;

/** Shares a web page to WeChat (chat or Moments), Weibo, QQ, or any app through the system chooser. */
public class ShareTargets {
    private static final String WECHAT = "com.tencent.mm";
    /**
     * This is not an installed package name. The suffix makes a second key that reaches the same
     * helper as WECHAT, and the helper gets it to pick the destination.
     */
    private static final String WECHAT_FRIENDS = WECHAT + "_friends";
    private static final String WEIBO = "com.sina.weibo";
    private static final String QQ = "com.tencent.mobileqq";
    private static final String MORE = "more";

    public static String getWechatPackage() {
        return WECHAT;
    }

    public static String getWechatFriendsPackage() {
        return WECHAT_FRIENDS;
    }

    public static String getWeiboPackage() {
        return WEIBO;
    }

    public static String getQqPackage() {
        return QQ;
    }

    public static String getMorePackage() {
        return MORE;
    }

    public void shareTo(Activity activity, ShareContent content, String pkg) {
        // A missing activity or content makes the call do nothing. pkg must not be null, because a
        // switch on a null String throws.
        if (activity == null || content == null) return;
        switch (pkg) {
            case WECHAT:
            case WECHAT_FRIENDS:
                new WXShareHelper().shareWebpage(activity, content, pkg);
                break;
            case WEIBO:
                activity.startActivity(new Intent(activity, WBShareActivity.class).putExtra("shareContent", content));
                break;
            case QQ:
                new QqShare().shareToQq(activity, activity, content);
                break;
            default:
                // The text is the summary, a space, then the target URL. The title serves as both
                // the subject and the chooser title.
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, content.getTitle())
                        .putExtra(Intent.EXTRA_TEXT, content.getSummary() + " " + content.getTargetUrl());
                activity.startActivity(Intent.createChooser(send, content.getTitle()));
        }
    }
}
