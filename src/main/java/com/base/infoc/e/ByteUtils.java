/*
 * Fixed-width big-endian encoding, with the most significant byte first.
 */
package com.base.infoc.e;

/** Big-endian encodings of the packet's numbers. */
public class ByteUtils {
    public static byte[] byteToBytes(byte b) {
        return new byte[]{b};
    }

    public static byte[] shortToBytes(short v) {
        // 258 gives {0x01, 0x02}.
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[] intToBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] longToBytes(long v) {
        byte[] out = new byte[8];
        // Fills from the last byte backward, shifting 8 bits each step, so 258 ends in ...0x01,
        // 0x02.
        for (int i = 7; i >= 0; i--, v >>= 8) out[i] = (byte) v;
        return out;
    }
}
