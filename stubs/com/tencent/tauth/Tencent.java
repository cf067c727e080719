// Stand-in for the QQ Open SDK's com.tencent.tauth.Tencent (qqopensdk is not served by any registry).
// QQ is not installed here: shareToQQ reports an error to the listener and shares nothing.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) listener.onError(new UiError(-1, "QQ is not installed", null));
    }
}
