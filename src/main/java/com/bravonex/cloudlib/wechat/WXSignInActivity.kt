/*
 * Runs a transparent activity that asks WeChat for user-info authorization and returns the outcome
 * to its caller. onCreate sets up the listener and registers the app before sending the request,
 * so a result broadcast cannot be missed. When the broadcast arrives, handleResult tears down the
 * listener and the app registration, adds the page_name it was started with to the broadcast
 * intent and hands that intent back as the result.
 */
package com.bravonex.cloudlib.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.elmevia.collagemaker.wxapi.WechatConfig
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXSignInActivity : AppCompatActivity() {
    /**
     * Sent with the request and compared with the returned state in handleResult.
     */
    private val state = "none_state"
    private var pageName = ""

    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(
            this,
            WechatConfig.appId,
            false
        )
    }

    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleResult(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
        })

        // Echoed back to the caller inside the result intent.
        pageName = intent.getStringExtra("page_name") ?: ""

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(resultReceiver, IntentFilter("action_wechat_login_result"))

        wxApi.registerApp(WechatConfig.appId)

        sendAuthRequest()
    }

    override fun onDestroy() {
        // Unregisters the app and the broadcast receiver, which may still be registered if no
        // result arrived.
        wxApi.unregisterApp()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver)

        super.onDestroy()
    }

    private fun sendAuthRequest() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = state
        wxApi.sendReq(req)
    }

    private fun cleanup() {
        wxApi.unregisterApp()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver)
    }

    /**
     * The local state shadows the field, hence this.state below. For example, code "abc" with
     * state "none_state" gives RESULT_OK, while a null or empty code, or any other state, gives
     * RESULT_CANCELED.
     */
    private fun handleResult(intent: Intent) {
        cleanup()

        val code = intent.getStringExtra("extra_string_code")
        val state = intent.getStringExtra("extra_string_state")

        intent.putExtra("page_name", pageName)
        setResult(if (!TextUtils.isEmpty(code) && this.state == state) RESULT_OK else RESULT_CANCELED,
            intent)
        finish()
    }

}
