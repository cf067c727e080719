/*
 * An OkHttp interceptor that signs every outgoing request. It gathers the time in seconds, the
 * encoded URL path, the body text, a two-digit SIM code and a padded device key. It computes an
 * HMAC-SHA1 over them using a key from HmacUtils, then sends both the inputs and the result as X-
 * headers. A receiver can check the signature only by rebuilding the same plaintext from these
 * headers and the request.
 */
package com.bravonex.app.iab;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravonex.baselib.AppInfo;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.util.HmacUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * 接口鉴权的拦截器
 **/
public class AuthHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The time is kept in whole seconds, and the same string goes into both the header and the
        // signature, so the two always match.
        long timestamp = System.currentTimeMillis() / 1000;
        String requestTime = String.valueOf(timestamp);

        String keyUrlEncode = HttpUrl.get(chain.request().url().toString()).encodedPath();

        // Despite its name, this holds the full body text read as UTF-8, not a hash. It is an
        // empty string when the request has no body.
        String entityMd5 = readRequestBody(chain.request().body());

        String mccCode = getSimOperatorCode(TheApplication.getAppContext());
        // When the SIM gives no code, "000" is used in both the header and the signature.
        mccCode = TextUtils.isEmpty(mccCode) ? "000" : mccCode;
        String deviceId = GdprCheckUtils.getPaddedDeviceKey(TheApplication.getAppContext());

        String authKey = computeAuthKey(requestTime, keyUrlEncode, mccCode, deviceId, entityMd5);
        Request newRequest = chain.request().newBuilder()
                .header("X-MCC", mccCode)
                .header("X-Channel", AppInfo.instance.getAppName())
                .header("X-RequestTime", requestTime)
                .header("X-AuthKey", authKey)
                .header("X-Platform", "android")
                .header("X-DeviceID", deviceId)
                .header("X-Locale", DialogUtils.getLocaleString())
                .build();
        return chain.proceed(newRequest);
    }

    private String computeAuthKey(String requestTime, String keyUrlEncode, String mccCode, String deviceId, String entityMd5) {
        String authKey = "";
        String secret = HmacUtils.getSignatureHash(TheApplication.getAppContext());
        // The concatenation order and the separators define the signature, so changing any part
        // changes every auth key.
        String plainText = requestTime + "^$^" + keyUrlEncode + "fu#$#" + mccCode + deviceId + entityMd5;
        try {
            authKey = HmacUtils.hmacSha1(plainText, secret);
        } catch (Exception ignored) {

        }
        // If HMAC computation fails, the request still goes out, carrying an empty X-AuthKey
        // header.
        if (TextUtils.isEmpty(authKey)) {
            return "";
        }

        // only a fixed 32-character slice of the signature is sent
        return authKey.substring(6, 38);
    }

    private static String getSimOperatorCode(Context context) {
        if (context == null) {
            return null;
        }
        // getSimOperator returns the mobile country code followed by the network code. Characters
        // 3 and 4 are taken, so "310260" gives "26". Shorter or null values return null.
        String simOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        if (simOperator == null || simOperator.length() < 5) {
            return null;
        }
        return simOperator.substring(3, 5);
    }

    /**
     * Writes the body into an Okio buffer and reads it back as text. A null body or an IOException
     * yields an empty string.
     */
    private String readRequestBody(RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                return buffer.readUtf8();
            }
        } catch (IOException e) {
        }

        return "";
    }

}
