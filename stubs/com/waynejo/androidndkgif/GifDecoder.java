// Stand-in for androidndkgif's native GifDecoder (not served by any registry): reads a GIF file in Java
// (colour tables, transparency, disposal, interlace, LZW) into one full-size bitmap per frame.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDecoder {
    private final List<GifImage> frames = new ArrayList<>();
    private int width;
    private int height;

    public boolean load(String path) {
        frames.clear();
        try (InputStream in = new FileInputStream(path)) {
            byte[] data = readAll(in);
            return parse(data) && !frames.isEmpty();
        } catch (IOException | RuntimeException e) {
            frames.clear();
            return false;
        }
    }

    public int frameNum() {
        return frames.size();
    }

    public Bitmap frame(int i) {
        return i >= 0 && i < frames.size() ? frames.get(i).bitmap : null;
    }

    public int delay(int i) {
        return i >= 0 && i < frames.size() ? frames.get(i).delayMs : 0;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    private int pos;
    private byte[] d;

    private int u8() {
        return d[pos++] & 0xff;
    }

    private int u16() {
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int size) {
        int[] t = new int[size];
        for (int i = 0; i < size; i++) {
            t[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return t;
    }

    private boolean parse(byte[] data) {
        d = data;
        pos = 0;
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return false;
        }
        pos = 6;
        width = u16();
        height = u16();
        int flags = u8();
        u8();
        u8();
        int[] global = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : null;
        int[] canvas = new int[width * height];
        int delay = 0, transparent = -1, disposal = 0;
        while (pos < d.length) {
            int block = u8();
            if (block == 0x3B) {
                break;
            } else if (block == 0x21) {
                int label = u8();
                if (label == 0xF9) {
                    u8();
                    int f = u8();
                    delay = u16() * 10;
                    int t = u8();
                    u8();
                    disposal = (f >> 2) & 7;
                    transparent = (f & 1) != 0 ? t : -1;
                } else {
                    skipBlocks();
                }
            } else if (block == 0x2C) {
                int ix = u16(), iy = u16(), iw = u16(), ih = u16();
                int f = u8();
                int[] table = (f & 0x80) != 0 ? colorTable(2 << (f & 7)) : global;
                boolean interlaced = (f & 0x40) != 0;
                byte[] idx = lzw(iw * ih);
                int[] before = disposal == 3 ? canvas.clone() : null;
                for (int row = 0; row < ih; row++) {
                    int y = iy + (interlaced ? interlacedRow(row, ih) : row);
                    if (y >= height) continue;
                    for (int x = 0; x < iw && ix + x < width; x++) {
                        int c = idx[row * iw + x] & 0xff;
                        if (c != transparent && table != null && c < table.length) {
                            canvas[y * width + ix + x] = table[c];
                        }
                    }
                }
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bmp.setPixels(canvas, 0, width, 0, 0, width, height);
                frames.add(new GifImage(bmp, delay));
                if (disposal == 2) {
                    for (int y = iy; y < Math.min(height, iy + ih); y++)
                        for (int x = ix; x < Math.min(width, ix + iw); x++) canvas[y * width + x] = 0;
                } else if (disposal == 3) {
                    canvas = before;
                }
                delay = 0;
                transparent = -1;
                disposal = 0;
            } else {
                break;
            }
        }
        return true;
    }

    private static int interlacedRow(int row, int h) {
        int[] start = {0, 4, 2, 1}, step = {8, 8, 4, 2};
        for (int p = 0; p < 4; p++) {
            int n = (h - start[p] + step[p] - 1) / step[p];
            if (row < n) return start[p] + row * step[p];
            row -= n;
        }
        return 0;
    }

    private void skipBlocks() {
        int n;
        while ((n = u8()) > 0) {
            pos += n;
        }
    }

    private byte[] lzw(int npix) {
        int minCode = u8();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        int n;
        while ((n = u8()) > 0) {
            bo.write(d, pos, n);
            pos += n;
        }
        byte[] src = bo.toByteArray();
        byte[] out = new byte[npix];
        int clear = 1 << minCode, eoi = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCode + 1, next = clear + 2, old = -1, first = 0, op = 0;
        int acc = 0, nbits = 0, sp = 0;
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int bi = 0;
        while (op < npix) {
            while (nbits < codeSize) {
                if (bi >= src.length) return out;
                acc |= (src[bi++] & 0xff) << nbits;
                nbits += 8;
            }
            int code = acc & ((1 << codeSize) - 1);
            acc >>>= codeSize;
            nbits -= codeSize;
            if (code == clear) {
                codeSize = minCode + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == eoi) break;
            if (old == -1) {
                out[op++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            if (code >= next) {
                stack[sp++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) codeSize++;
            }
            old = in;
            while (sp > 0 && op < npix) out[op++] = stack[--sp];
            sp = 0;
        }
        return out;
    }
}
