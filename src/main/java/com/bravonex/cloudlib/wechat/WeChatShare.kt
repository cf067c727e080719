package com.bravonex.cloudlib.wechat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elmevia.collagemaker.wxapi.WechatConfig
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File

/** Sends an image to a WeChat chat, or to Moments for the "com.tencent.mm_friends" name. */
class WeChatShare {

    fun shareImage(context: Context, image: File, pkgName: String) {
        val bitmap = BitmapFactory.decodeFile(image.path) ?: return
        val helper = WXShareHelper()
        val msg = WXMediaMessage(WXImageObject(bitmap))
        // WeChat takes a small thumbnail beside the image: 150 pixels wide, same aspect.
        val thumbHeight = maxOf(1, 150 * bitmap.height / bitmap.width)
        msg.thumbData = helper.compressBitmap(Bitmap.createScaledBitmap(bitmap, 150, thumbHeight, true), true)
        val req = SendMessageToWX.Req()
        req.transaction = helper.createTransactionId("img")
        req.message = msg
        req.scene = if (pkgName == "com.tencent.mm_friends") SendMessageToWX.Req.WXSceneTimeline
        else SendMessageToWX.Req.WXSceneSession
        WXAPIFactory.createWXAPI(context, WechatConfig.appId).sendReq(req)
    }
}
