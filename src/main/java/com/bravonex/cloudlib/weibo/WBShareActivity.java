/*
 * Shares a ShareContent, passed in the Intent extra "shareContent", to the Weibo client and
 * finishes once an answer comes back. onCreate builds the share API and, only when the environment
 * check passes, registers the app and sends a web-page message, with a text object added for
 * clients at API 10351 or above. The client's answer arrives through handleWeiboResponse, called
 * from onNewIntent or from onCreate after recreation, which leads to onResponse; that shows a
 * toast for codes 0, 1 and 2 and finishes the activity.
 */
package com.bravonex.cloudlib.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.ShareContent;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

public class WBShareActivity extends Activity implements View.OnClickListener, IWeiboHandler.Response {

    static String appKey = "YOUR_WEIBO_APP_KEY";

    /** 微博微博分享接口实例 */
    private IWeiboShareAPI shareApi = null;

    /** 分享参数 */
    ShareContent shareContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_share);

        Intent intent = getIntent();
        // Null when the extra is missing; shareToWeibo then returns without sending and the
        // activity stays open.
        shareContent = intent.getParcelableExtra("shareContent");

        // Has to run before the try block, because every later call goes through shareApi.
        setupShareApi();

        try {
            // The share is sent only when checkEnvironment(true) returns true. A WeiboShareException is
            // printed and ignored.
            if (shareApi.checkEnvironment(true)) {
                shareApi.registerApp();
                shareToWeibo();
            }
        } catch (WeiboShareException e) {
            e.printStackTrace();
        }

        // 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉了），
        // 需要调用 {@link IWeiboShareAPI#handleWeiboResponse} 来接收微博客户端返回的数据。
        // 执行成功，返回 true，并调用 {@link IWeiboHandler.Response#onResponse}；
        // 失败返回 false，不调用上述回调
        if (savedInstanceState != null) {
            shareApi.handleWeiboResponse(getIntent(), this);
        }
    }

    private void setupShareApi() {
        shareApi = WeiboShareSDK.createWeiboAPI(this, appKey);

        // When Weibo is not installed, a callback is registered that shows a download-failure
        // toast.
        if (!shareApi.isWeiboAppInstalled()) {
            shareApi.registerWeiboDownloadListener(new IWeiboDownloadListener() {
                @Override
                public void onCancel() {
                    ToastUtils.show(TheApplication.getApplication(), "微博下载失败");
                }
            });
        }
    }

    /**
     * @see {@link Activity#onNewIntent}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，返回 true，并调用
        // {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        shareApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Codes other than 0, 1 and 2 show no toast, but the activity still finishes.
        switch (baseResp.errCode) {
            case 0:
                ToastUtils.show(TheApplication.getApplication(), "微博分享成功");
                break;
            case 1:
                ToastUtils.show(TheApplication.getApplication(), "微博分享取消");
                break;
            case 2:
                ToastUtils.show(TheApplication.getApplication(), "微博分享失败");
                break;
        }

        this.finish();
    }

    /**
     * 分享内容到微博。
     */
    private void shareToWeibo() {
        if (shareContent == null) {
            // should be something wrong
            return;
        }

        if (shareApi.isWeiboAppSupportAPI()) {

            // 2. 初始化微博的分享消息
            /* 判断当前客户端版本是否支持多消息 api 调用 */
            if (shareApi.getWeiboAppSupportAPI() >= 10351) {
                // At API 10351 or above the request carries both the web page and a text object;
                // below that only the web page is sent. Either way the transaction id is the
                // current time in milliseconds.
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                weiboMessage.mediaObject = buildWebpageObject();
                weiboMessage.textObject = buildTextObject();
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;

                /* 将请求发送到微博客户端 */
                shareApi.sendRequest(request);
            } else {
                WeiboMessage weiboMessage = new WeiboMessage();
                weiboMessage.mediaObject = buildWebpageObject();
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;

                /* 将请求发送到微博客户端 */
                shareApi.sendRequest(request);
            }

        } else {
            // Nothing is sent here, so no response will arrive to finish the activity; it stays
            // open after the toast.
            ToastUtils.show(this, "微博客户端不支持 SDK 分享或微博客户端未安装或微博客户端是非官方版本");
        }
    }

    private TextObject buildTextObject() {
        TextObject textObject = new TextObject();
        // The posted text is the content's source name, not its title or summary.
        textObject.text = shareContent.getSourceName();

        return textObject;
    }

    /**
     * 创建多媒体（网页）消息对象。
     *
     * @return 多媒体（网页）消息对象。
     */
    private WebpageObject buildWebpageObject() {
        WebpageObject mediaObject = new WebpageObject();
        // Every call gets a newly generated GUID as the object's identifier.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = shareContent.getTitle();
        mediaObject.description = shareContent.getSummary();

        // getType() is used as a drawable resource id for the thumbnail; decodeResource returns
        // null when that resource cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), shareContent.getType());
        // 设置缩略图
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = shareContent.getTargetUrl();
        mediaObject.defaultText = "PhotoGrid图片视频拼贴";

        return mediaObject;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finishes and shows the success toast whatever the request code, result code or data.
        this.finish();

        ToastUtils.show(TheApplication.getApplication(), "微博分享成功");
    }

    @Override
    public void onClick(View v) {

    }
}
