/*
 * Encodes one event as bytes: its 2-byte id, then each field of the format in order. Numbers are
 * written at fixed widths and strings with a length prefix. presetCommonFields instead encodes
 * DataParseHandler's common values as a count followed by name/value string pairs sorted by name.
 * Missing numbers and numbers that can't be parsed become 0.
 */
package com.base.infoc.e;

import android.content.ContentValues;

import com.base.infoc.base.DataParseHandler;
import com.base.infoc.c.EventFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** Writes event bodies: the event id, then each field of the format in order. */
public class EventSerializer {

    /** A 2-byte length and the UTF-8 bytes; null is written as an empty string. */
    public static void writeString(OutputStream out, String s) throws IOException {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        // The length must fit in a short; the cast keeps only the low 16 bits.
        out.write(ByteUtils.shortToBytes((short) b.length));
        out.write(b);
    }

    public static byte[] serialize(EventFormat format, ContentValues values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteUtils.shortToBytes(format.id));
        for (int i = 0; i < format.fields.length; i++) {
            // A missing field or null values reads as null, which becomes 0 or an empty string
            // below.
            Object v = values == null ? null : values.get(format.fields[i]);
            switch (format.types[i]) {
                case "byte":
                    // Narrowing keeps only the low bits: 300 written as a byte becomes 0x2C.
                    out.write(ByteUtils.byteToBytes((byte) number(v)));
                    break;
                case "short":
                    out.write(ByteUtils.shortToBytes((short) number(v)));
                    break;
                case "int":
                    out.write(ByteUtils.intToBytes((int) number(v)));
                    break;
                case "long":
                    out.write(ByteUtils.longToBytes(number(v)));
                    break;
                default:
                    // Any type name not listed above, not just "string", is written as a string.
                    writeString(out, v == null ? null : String.valueOf(v));
            }
        }
        return out.toByteArray();
    }

    /** Without a format for the common fields every common value goes as a name/value string pair. */
    public static byte[] presetCommonFields() throws IOException {
        ContentValues values = DataParseHandler.getInstance().values;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // TreeMap sorts by key, so the same values always give the same bytes whatever order the
        // map holds them in.
        Map<String, Object> sorted = new TreeMap<>();
        if (values != null) {
            for (Map.Entry<String, Object> e : values.valueSet()) sorted.put(e.getKey(), e.getValue());
        }
        // The count is written as a 2-byte short, ahead of the pairs.
        out.write(ByteUtils.shortToBytes((short) sorted.size()));
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            writeString(out, e.getKey());
            writeString(out, e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return out.toByteArray();
    }

    private static long number(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            // Text is trimmed and parsed as a whole number: " 12 " gives 12, while "1.5" or "abc"
            // gives 0.
            return v == null ? 0 : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
