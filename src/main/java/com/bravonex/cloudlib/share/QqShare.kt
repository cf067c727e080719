/*
 * Shares a title, summary, link and optional image to QQ through the Tencent SDK and shows a toast
 * for the outcome. shareToQq stores the context before touching the lazily built Tencent instance,
 * because that instance is created from the stored context on first use. Later calls reuse that
 * first instance.
 */
package com.bravonex.cloudlib.share

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.cloudlib.common.ShareContent
import com.tencent.connect.share.QQShare
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

class QqShare {
    private var context: Context? = null
    fun shareToQq(context: Context, activity: Activity, content: ShareContent) {
        this.context = context
        val params = Bundle()
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
        params.putString(QQShare.SHARE_TO_QQ_TITLE, content.title)
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content.summary)
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, content.targetUrl)
        // The image key is added only when an image URL is present. With an empty URL the share
        // goes out without an image.
        if (content.imageUrl.isNotEmpty()) {
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, content.imageUrl)
        }
        // The listener keeps the context it is given, so the result toasts use the context passed
        // to this call.
        tencent.shareToQQ(activity, params, ShareListener(this.context!!))
    }

    /**
     * Built on first access from the context saved at that moment. Reading it before shareToQq has
     * set the context makes the !! throw.
     */
    private val tencent by lazy { createTencent(context!!) }

    private fun createTencent(context: Context): Tencent = Tencent.createInstance(appId, context)

    private class ShareListener(private val context: Context) : IUiListener {
        override fun onComplete(response: Any) {
            ToastUtils.show3(context, "QQ分享成功")
        }

        // Warnings give no feedback to the user. Only complete, error and cancel show a toast.
        override fun onWarning(code: Int) {
        }

        override fun onError(error: UiError) = ToastUtils.show3(context, "QQ分享失败")

        override fun onCancel() = ToastUtils.show3(context, "QQ分享取消")
    }

    companion object {
        private const val appId = "YOUR_QQ_APP_ID"
    }
}
