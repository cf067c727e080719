/*
 * Shares a webpage link to WeChat through the Tencent open SDK. shareWebpage stores the given
 * Context, builds a message from the ShareContent's URL, title, summary and a PNG thumbnail, then
 * picks the timeline or chat scene and sends it. The stored Context is what the lazily created
 * IWXAPI, the result receiver and unregistration all use, so shareWebpage must run before anything
 * else touches them. Any local broadcast on "action_wechat_login_result" that arrives while the
 * receiver is registered removes it and shows a success toast.
 */
package com.bravonex.cloudlib.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bravonex.baselib.common.ToastUtils
import com.bravonex.cloudlib.common.ShareContent
import com.elmevia.collagemaker.wxapi.WechatConfig
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream

class WXShareHelper {

    companion object {
        private const val wechatPackage = "com.tencent.mm"
        /**
         * Resolves to "com.tencent.mm_friends"; passing exactly this as pkgName selects the
         * timeline scene.
         */
        private const val wechatFriendsPackage = "${wechatPackage}_friends"
    }

    private var context: Context? = null
    /**
     * Built on first access with the Context stored at that moment; later calls with another
     * Context keep this first instance.
     */
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(context!!, WechatConfig.appId)
    }

    fun shareWebpage(context: Context, shareContent: ShareContent, pkgName: String) {
        this.context = context
        // A receiver is registered per call and removed when a result broadcast arrives, or at once
        // when WeChat refuses the request, as no result follows then.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(resultReceiver, IntentFilter("action_wechat_login_result"))

        val wxWebPageObject = WXWebpageObject()
        wxWebPageObject.webpageUrl = shareContent.targetUrl
        val msg = WXMediaMessage(wxWebPageObject)
        msg.title = shareContent.title
        msg.description = shareContent.summary
        // shareContent.type is used as a drawable resource id; if it cannot be decoded, a toast is
        // shown and the message is still sent without a thumbnail.
        val thumbBmp: Bitmap? = BitmapFactory.decodeResource(this.context!!.resources, shareContent.type)
        if (thumbBmp == null) {
            ToastUtils.show(
                this.context, "缩略图不能为空")
        } else {
            // Recycling is safe here because thumbBmp is not touched after compression.
            msg.thumbData = compressBitmap(thumbBmp, true)
        }
        val req = SendMessageToWX.Req()
        req.transaction = createTransactionId("webpage")
        req.message = msg

        // Any other pkgName, including the plain WeChat package, sends to a chat session.
        if (pkgName == wechatFriendsPackage) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession
        }
        req.userOpenId = WechatConfig.appId

        // A refused request produces no result broadcast, so the receiver would otherwise stay
        // registered.
        if (!wxApi.sendReq(req)) unregisterResultReceiver()
    }

    /**
     * Quality 100 has no effect for lossless PNG; the bytes are copied out before close, which for
     * ByteArrayOutputStream releases nothing.
     */
    fun compressBitmap(bmp: Bitmap, recycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()

        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (recycle) {
            bmp.recycle()
        }
        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * For example, "webpage" at a clock of 1234 ms gives "webpage1234"; a null type gives just
     * "1234".
     */
    fun createTransactionId(type: String?): String {
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleShareResult(intent)
        }
    }

    /**
     * The success toast is shown for every broadcast on this action, whatever its extras hold.
     */
    private fun handleShareResult(intent: Intent) {
        unregisterResultReceiver()

        val code = intent.getStringExtra("extra_string_code")
        val state = intent.getStringExtra("extra_string_state")
        ToastUtils.show(this.context!!, "分享成功")
    }

    /**
     * Does nothing if shareWebpage has never stored a Context.
     */
    private fun unregisterResultReceiver() {
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(resultReceiver)
        }
    }
}
