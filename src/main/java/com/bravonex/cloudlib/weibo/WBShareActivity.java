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
import com.sina.weibo.sdk.a.d_2;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.a.e_2;
import com.sina.weibo.sdk.api.a.f_2;
import com.sina.weibo.sdk.api.a.g;
import com.sina.weibo.sdk.api.a.h;
import com.sina.weibo.sdk.api.a.j;
import com.sina.weibo.sdk.api.a.n;
import com.sina.weibo.sdk.api.a_2;
import com.sina.weibo.sdk.api.b_2;

/**
 * Shares a web page to Weibo and closes itself once a response arrives.
 */
public class WBShareActivity extends Activity implements View.OnClickListener, f_2.a_2 {

    static String appKey = "YOUR_WEIBO_APP_KEY";

    /** 微博微博分享接口实例 */
    private g shareApi = null;

    /** 分享参数 */
    ShareContent shareContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_share);

        Intent intent = getIntent();
        // This may be null, and shareToWeibo then does nothing.
        shareContent = intent.getParcelableExtra("shareContent");

        setupShareApi();

        try {
            // The share is sent only when shareApi.a(true) returns true. A d_2 exception is
            // printed and ignored.
            if (shareApi.a(true)) {
                shareApi.d();
                shareToWeibo();
            }
        } catch (d_2 e) {
            e.printStackTrace();
        }

        // 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉了），
        // 需要调用 {@link IWeiboShareAPI#handleWeiboResponse} 来接收微博客户端返回的数据。
        // 执行成功，返回 true，并调用 {@link IWeiboHandler.Response#onResponse}；
        // 失败返回 false，不调用上述回调
        if (savedInstanceState != null) {
            // This must run after setupShareApi, because shareApi is used here.
            shareApi.a(getIntent(), this);
        }
    }

    private void setupShareApi() {
        shareApi = n.a(this, appKey);

        // When shareApi.a() is false, a callback is registered that shows a download-failure
        // toast.
        if (!shareApi.a()) {
            shareApi.a(new e_2() {
                @Override
                public void a() {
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
        shareApi.a(intent, this);
    }

    @Override
    public void a(com.sina.weibo.sdk.api.a.d_2 baseResp) {
        // Codes 0, 1 and 2 give the success, cancel and failure toasts. Any other code gives no
        // toast, but the activity still finishes.
        switch (baseResp.b) {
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

        if (shareApi.b()) {

            // 2. 初始化微博的分享消息
            /* 判断当前客户端版本是否支持多消息 api 调用 */
            if (shareApi.c() >= 10351) {
                b_2 weiboMessage = new b_2();
                weiboMessage.c = buildWebpageObject();
                weiboMessage.a = buildTextObject();
                j request = new j();
                // The current time in milliseconds serves as a transaction id, so it is unique
                // only per millisecond.
                request.a = String.valueOf(System.currentTimeMillis());
                request.b = weiboMessage;

                /* 将请求发送到微博客户端 */
                shareApi.a(request);
            } else {
                a_2 weiboMessage = new a_2();
                weiboMessage.a = buildWebpageObject();
                h request = new h();
                request.a = String.valueOf(System.currentTimeMillis());
                request.b = weiboMessage;

                /* 将请求发送到微博客户端 */
                shareApi.a(request);
            }

        } else {
            ToastUtils.show(this, "微博客户端不支持 SDK 分享或微博客户端未安装或微博客户端是非官方版本");
        }
    }

    private TextObject buildTextObject() {
        TextObject textObject = new TextObject();
        textObject.g = shareContent.getSourceName();

        return textObject;
    }

    /**
     * 创建多媒体（网页）消息对象。
     *
     * @return 多媒体（网页）消息对象。
     */
    private WebpageObject buildWebpageObject() {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.c = com.sina.weibo.sdk.b.e_2.a();
        mediaObject.d = shareContent.getTitle();
        mediaObject.e = shareContent.getSummary();

        // If the thumbnail resource cannot be decoded, decodeResource returns null.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), shareContent.getThumbResId());
        // 设置缩略图
        mediaObject.a(bitmap);
        mediaObject.a = shareContent.getTargetUrl();
        mediaObject.g = "PhotoGrid图片视频拼贴";

        return mediaObject;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any activity result is treated as a success, whatever the result code.
        this.finish();

        ToastUtils.show(TheApplication.getApplication(), "微博分享成功");
    }

    @Override
    public void onClick(View v) {

    }
}
