/*
 * Holds the app id used when registering the app with WeChat.
 */
package com.elmevia.collagemaker.wxapi

/** The app's WeChat Open Platform registration. */
object WechatConfig {
    const val appId = "YOUR_WECHAT_APP_ID"
}
