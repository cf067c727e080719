// Stand-in for androidndkgif's native GifEncoder (not served by any registry): writes a real animated
// GIF89a in Java, frames quantised to a fixed 6x7x6 colour cube, optional ordered dither, LZW coded.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GifEncoder {
    public enum EncodingType { ENCODING_TYPE_SIMPLE_FAST, ENCODING_TYPE_NORMAL_LOW_MEMORY, ENCODING_TYPE_STABLE_HIGH_MEMORY }

    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    private OutputStream out;
    private int width;
    private int height;
    private boolean dither;

    /**
     * The encoding type is ignored, so every type writes the same fixed-palette GIF, while
     * androidndkgif uses the type to choose its encoding method.
     */
    public void init(int width, int height, String path, EncodingType type) throws IOException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        out.write("GIF89a".getBytes("US-ASCII"));
        short16(width);
        short16(height);
        out.write(0xF7); // global colour table, 8 bits, 256 entries
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            int c = i < 252 ? paletteColor(i) : 0;
            out.write((c >> 16) & 0xff);
            out.write((c >> 8) & 0xff);
            out.write(c & 0xff);
        }
        out.write(new byte[]{0x21, (byte) 0xFF, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{3, 1, 0, 0, 0}); // loop forever
    }

    public void setDither(boolean dither) {
        this.dither = dither;
    }

    private static int paletteColor(int i) {
        int r = i / 42, g = (i / 6) % 7, b = i % 6;
        return ((r * 255 / 5) << 16) | ((g * 255 / 6) << 8) | (b * 255 / 5);
    }

    private void short16(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    /** Adds a frame scaled to the GIF size, shown for delayMs milliseconds. */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) throws IOException {
        if (out == null || bitmap == null) {
            return false;
        }
        Bitmap frame = bitmap.getWidth() == width && bitmap.getHeight() == height ? bitmap
                : Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] idx = new byte[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int d = dither ? BAYER[(y & 3) * 4 + (x & 3)] - 8 : 0;
                int r = clamp(((p >> 16) & 0xff) + d * 2), g = clamp(((p >> 8) & 0xff) + d * 2), b = clamp((p & 0xff) + d * 2);
                idx[y * width + x] = (byte) ((r * 5 + 127) / 255 * 42 + (g * 6 + 127) / 255 * 6 + (b * 5 + 127) / 255);
            }
        }
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        short16(Math.max(0, delayMs) / 10);
        out.write(0);
        out.write(0);
        out.write(0x2C);
        short16(0);
        short16(0);
        short16(width);
        short16(height);
        out.write(0);
        lzw(idx);
        return true;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    private void lzw(byte[] pixels) throws IOException {
        final int minCode = 8, clear = 256, eoi = 257;
        out.write(minCode);
        BlockWriter bw = new BlockWriter(out);
        java.util.HashMap<Integer, Integer> dict = new java.util.HashMap<>();
        int codeSize = minCode + 1, next = 258;
        bw.bits(clear, codeSize);
        int prefix = pixels.length > 0 ? pixels[0] & 0xff : 0;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xff;
            int key = (prefix << 8) | k;
            Integer code = dict.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            bw.bits(prefix, codeSize);
            if (next < 4096) {
                dict.put(key, next++);
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                bw.bits(clear, codeSize);
                dict.clear();
                codeSize = minCode + 1;
                next = 258;
            }
            prefix = k;
        }
        if (pixels.length > 0) {
            bw.bits(prefix, codeSize);
            if (next >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
        }
        bw.bits(eoi, codeSize);
        bw.flush();
        out.write(0);
    }

    public void close() throws IOException {
        if (out != null) {
            out.write(0x3B);
            out.close();
            out = null;
        }
    }

    private static final class BlockWriter {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int len;
        private int acc;
        private int nbits;

        BlockWriter(OutputStream out) {
            this.out = out;
        }

        void bits(int code, int size) throws IOException {
            acc |= code << nbits;
            nbits += size;
            while (nbits >= 8) {
                put(acc & 0xff);
                acc >>>= 8;
                nbits -= 8;
            }
        }

        private void put(int b) throws IOException {
            block[len++] = (byte) b;
            if (len == 255) {
                out.write(255);
                out.write(block, 0, 255);
                len = 0;
            }
        }

        void flush() throws IOException {
            if (nbits > 0) {
                put(acc & 0xff);
                acc = 0;
                nbits = 0;
            }
            if (len > 0) {
                out.write(len);
                out.write(block, 0, len);
                len = 0;
            }
        }
    }
}
