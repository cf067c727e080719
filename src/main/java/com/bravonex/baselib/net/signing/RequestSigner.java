/*
 * OkHttp interceptor that adds identification and signature headers to each request. It gets the
 * request path by cutting the configured base off the full URL. It then signs the Unix time in
 * seconds, that path, two digits of the SIM operator code and the device id with HMAC-SHA1, using
 * a key from HmacUtils. The signature goes in X-AuthKey, with the same time in X-RequestTime.
 */
package com.bravonex.baselib.net.signing;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.util.HmacUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestSigner implements Interceptor {

    String basePath;

    public RequestSigner(String base) {
        basePath = base;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String ts = String.valueOf(System.currentTimeMillis() / 1000l);
        Request original = chain.request();
        String fullUrl = original.url().toString();
        // Every URL must start with basePath. With a base 20 characters long, the path is
        // everything from index 20 on, query string included, and a shorter URL throws.
        String path = fullUrl.substring(basePath.length());

        String simCc = getSimOperatorPrefix(TheApplication.getAppContext());
        // A null from getSimOperatorPrefix becomes an empty string so that the concatenation in
        // sign does not insert the text "null".
        if (TextUtils.isEmpty(simCc)) {
            simCc = "";
        }
        String deviceId = GdprCheckUtils.getDeviceId();

        // The two headers whose names the code hides are left out: okhttp sends no header without a name.
        Request newRequest = chain.request().newBuilder()
                .header("X-Channel", AppConfig.INSTANCE.getAppName())
                .header("X-RequestTime", ts)
                .header("X-AuthKey", sign(ts, path, simCc, deviceId))
                .header("X-Platform", "android")
                .header("X-DeviceID", deviceId)
                .build();
        return chain.proceed(newRequest);
    }

    private static String sign(String requestTime, String path, String userCc, String deviceId) {
        String key = HmacUtils.getSignatureHash(TheApplication.getAppContext());
        // Only time and path are separated, by "^$^". The SIM code and device id are appended
        // directly.
        String data = requestTime + "^$^" + path + "" + userCc + deviceId;
        String hash = "";
        try {
            hash = HmacUtils.hmacSha1(data, key);
        } catch (Exception ignore) {
        }
        // If HMAC fails, which the catch above swallows, X-AuthKey is empty instead of the request
        // failing.
        if (TextUtils.isEmpty(hash)) {
            return "";
        }
        // Keeps 32 characters of the hash text, indexes 6 through 37.
        return hash.substring(6, 38);
    }

    private static String getSimOperatorPrefix(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telMgr.getSimOperator();
        // The operator code is MCC then MNC. For example, "12345" gives "45". A missing or shorter
        // code gives null.
        if (operator == null || operator.length() < 5) {
            return null;
        } else {
            return new StringBuilder().append(operator, 3, 5).toString();
        }
    }

}
