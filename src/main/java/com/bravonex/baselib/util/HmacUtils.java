/*
 * Produces HMAC-SHA1 digests as lowercase hex strings and a Base64 SHA-1 hash of the app's signing
 * certificate. The two-argument hmacSha1 delegates with the default charset, and toHexString
 * renders the raw MAC bytes.
 */
package com.bravonex.baselib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtils {

    public static String hmacSha1(String data, String key)
            throws SignatureException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalArgumentException {
        return hmacSha1(data, key, Charset.defaultCharset());
    }

    public static String hmacSha1(String data, String key, Charset charset)
            throws SignatureException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalArgumentException {
        final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
        // The key is always encoded with the platform default charset; only the data uses the
        // charset argument.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);

        byte[] rawHmac = mac.doFinal(data.getBytes(charset));
        return toHexString(rawHmac);
    }

    private static String toHexString(byte[] bytes) {
        Formatter formatter = null;
        try {
            formatter = new Formatter();
            for (byte b : bytes) {
                // Each byte becomes two hex digits, negative ones included (-1 gives ff), so a
                // 20-byte HMAC-SHA1 result gives 40 characters.
                formatter.format("%02x", b);
            }

            return formatter.toString();
        } finally {
            if (formatter != null) {
                formatter.close();
            }
        }
    }

    public static String getSignatureHash(Context context) {
        // Returned unchanged if the package lookup or digest throws, since every exception is
        // caught.
        String key = "unsupported";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Each signature overwrites key, so with several signatures the last one's hash is
            // returned.
            for (Signature sig : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                // A SHA-1 digest is 20 bytes, which NO_WRAP Base64 encodes as 28 characters with
                // no line break.
                key = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }

        } catch (Exception e) {
        }
        return key;
    }
}
