/*
 * Computes a file's MD5 as lowercase hex, and reads or writes text files through a pair of
 * transform helpers. readDecryptedFile reads all lines and hands the joined text to decrypt, which
 * goes through nonEmptyOrNull. writeEncryptedFile passes the content through cleanOrNull before
 * writing. Both helpers return their input as is, so the text on disk equals the content written,
 * and null or empty text comes back as null. All methods are static and share no state.
 */
package com.bravonex.app.video;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;

public class FileCipherUtil {

    /**
     * Maps one nibble (0 to 15) to its lowercase hex character.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Streams the file in 4096-byte chunks, so a large file is never held in memory whole. Any
     * failure, including a missing file or an unavailable algorithm, yields null rather than an
     * exception.
     */
    public static String computeMd5(String fileName) {
        if (fileName == null) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[4096];
        int len;
        try {
            in = new FileInputStream(fileName);
            digest = MessageDigest.getInstance("MD5");

            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }

            byte[] digester = digest.digest();
            // An MD5 digest is 16 bytes, which gives exactly 32 hex characters.
            StringBuilder retHash = new StringBuilder(32);
            for(byte v : digester)
            {
                // Bytes are signed, so the shift sign-extends and the 0x0F mask keeps only the
                // high nibble. Example: byte 0xA7 (-89) shifts to -6 and masks to 10, giving 'a';
                // the next line gives '7'.
                retHash.append(HEX_DIGITS[(v >> 4) & 0x0F]);
                retHash.append(HEX_DIGITS[v & 0x0F]);
            }
            return retHash.toString();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on both the return path and the error path, so the stream is closed either way.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignore exception
                }
            }
        }
    }

    /**
     * 读取加密文件
     */
    public static String readDecryptedFile(String path) {
        if (path == null) {
            return null;
        }
        File sourceFile = new File(path);
        if (!sourceFile.exists()) {
            return null;
        }
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String tmp = null;
        try {
            br = new BufferedReader(new FileReader(sourceFile));
            // readLine strips line terminators, so each line is rejoined with a single "\n". A
            // file holding "a\r\nb" becomes "a\nb\n", and an empty file gives an empty string that
            // decrypt turns into null.
            while ((tmp = br.readLine()) != null) {
                sb.append(tmp + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return decrypt(sb.toString());
    }

    /**
     * 存储加密文件
     */
    public static boolean writeEncryptedFile(String path, String content) {
        if (path == null) {
            return false;
        }
        File destFile = new File(path);
        // An existing file is removed and recreated, so its content is replaced, not appended to.
        if (destFile.exists()) {
            destFile.delete();
        }
        BufferedWriter buffer = null;
        try {
            destFile.createNewFile();
            buffer = new BufferedWriter(new FileWriter(path));
            buffer.write(cleanOrNull(content, "DES", "placeholder_key"));
            // The finally block still flushes and closes after this return; an error there is only
            // printed, and true is still returned.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.flush();
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static String decrypt(String code) {
        return nonEmptyOrNull(code, "DES", "placeholder_key");
    }

    // Returns the content unchanged; null or empty content yields null.
    public static String nonEmptyOrNull(String src, String algorithm, String key) {
        if (src != null && src.length() != 0) {
            if (key != null && key.length() == 0) {
            }
            return src;
        }
        return null;
    }

    // Returns the content unchanged; null or empty content yields null.
    public static String cleanOrNull(String src, String algorithm, String key) {
        if (src != null && src.length() != 0) {
            if (key != null && key.length() == 0) {
            }
            return src;
        }
        return null;
    }

}
