/*
 * Turns text into its MD5 digest, written as 32 lower-case hex digits, two for each of the 16
 * digest bytes.
 */
package com.bravonex.baselib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /** The lower-case hex MD5 of the text's UTF-8 bytes; "" for null. */
    public static String getMd5ByString(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The high nibble is written before the low one, and masking with 0xF drops the
                // sign extension of the shift, so byte 0xAB (-85) becomes "ab".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this path is not expected; it is
            // rethrown unchecked so callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }
}
