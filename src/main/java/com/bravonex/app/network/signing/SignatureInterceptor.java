/*
 * Adds signing headers to each outgoing OkHttp request: carrier code, app channel, request time
 * and an HMAC-based auth key. intercept builds the signed input from the time, the URL minus the
 * configured prefix, the carrier code, the device key and the start of the body, then proceeds
 * with the rebuilt request. sign computes HMAC-SHA1 keyed with the app signature hash and keeps a
 * 32-character slice.
 */
package com.bravonex.app.network.signing;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.AppUtilsKtKt;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.util.HmacUtils;

import kotlin.text.Charsets;

import okio.Buffer;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Adds the channel, request time and signature headers to every request.
 */
public class SignatureInterceptor implements Interceptor {
    String prefix;

    public SignatureInterceptor(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String path = chain.request().url().toString();
        path = path.substring(prefix.length());

        String bodyStr = "";
        if (chain.request() != null && chain.request().body() != null) {
            byte[] bodyStrByte = bodyToString(chain.request().body()).getBytes(Charsets.UTF_8);
            // The end argument is the body byte length capped at 50, minus one; a 120-byte body
            // gives 49, a 10-byte body gives 9.
            byte[] sub50ByteArray = AppUtilsKtKt.copyRange(bodyStrByte, 0, Math.min(bodyStrByte.length, 50) - 1);
            // ISO-8859-1 maps each byte to exactly one character, so the byte slice survives
            // unchanged even if it splits a multi-byte UTF-8 character.
            bodyStr = new String(sub50ByteArray, Charsets.ISO_8859_1);
        }
        String mcc = getSimOperatorCode(TheApplication.getAppContext());
        if (TextUtils.isEmpty(mcc)) {
            // A missing SIM operator code becomes "", so the header value and the signed input are
            // never null.
            mcc = "";
        }
        String deviceId = GdprCheckUtils.getDeviceKey();
        Request request = chain.request().newBuilder()
                .header("X-Mcc", mcc)
                .header("X-Channel", AppConfig.INSTANCE.getAppName())
                .header("X-RequestTime", timeStamp)
                .header("X-AuthKey", sign(timeStamp,path, mcc,deviceId, bodyStr))
                .build();
        return chain.proceed(request);
    }

    /**
     * Signs the request fields with the app signature hash.
     *
     * @param bodyStr start of the request body
     * @return characters 6 to 38 of the signature, or an empty string if signing failed
     */
    private static String sign(String timeStamp, String path, String mcc,String deviceId, String bodyStr) {
        String signatureHash = HmacUtils.getSignatureHash(TheApplication.getAppContext());
        // The literal separator sits only between time and path; the remaining fields are joined
        // with nothing in between.
        String key = timeStamp + "^$^" + path + "" + mcc + deviceId + bodyStr;
        String signCode = "";
        try {
            signCode = HmacUtils.hmacSha1(key, signatureHash, Charsets.ISO_8859_1);
        } catch (Exception e) {
            // leave the signature empty
        }

        // Keeps characters at indexes 6 to 37, 32 in all, so a non-empty signCode must be at least
        // 38 characters long or substring throws.
        return TextUtils.isEmpty(signCode) ? "" : signCode.substring(6, 38);
    }

    // the two digits after the country code of the SIM operator, or null
    private static String getSimOperatorCode(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        if (operator != null && operator.length() >= 5) {
            // For a 5- or 6-digit operator string, indexes 3 and 4 are the digits after the
            // 3-digit country code.
            return operator.substring(3, 5);
        }
        return null;
    }


    private static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            // On an IOException this fixed text stands in for the body, and its bytes are what get
            // signed.
            return "did not work";
        }
    }
}
