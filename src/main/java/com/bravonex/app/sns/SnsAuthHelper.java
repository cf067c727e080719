package com.bravonex.app.sns;

import android.app.Activity;

import com.bravonex.baselib.sns.data.ProfileInfo;

/**
 * Signs in through a social provider's SDK and exchanges its token with the account server.
 * The Google, Facebook and Instagram SDKs are not part of this build, so no provider yields a
 * token and the sign-in ends as a failure (code 1) without asking the server.
 */
public class SnsAuthHelper {
    public static void login(Activity activity, String accountName, SnsCallback<ProfileInfo> callback) {
        if (callback != null) {
            callback.onFailure(1, new IllegalStateException("no social sign-in provider on this device"));
        }
    }
}
