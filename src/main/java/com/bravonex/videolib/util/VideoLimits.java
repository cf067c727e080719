/*
 * Formats millisecond times as clock text and holds the 15-second clip cap. Every formatter ends
 * in formatTime. It clamps the value, counts whole seconds at the chosen precision and adds a
 * tenths digit when asked. The callers only pick whether hours are shown.
 */
package com.bravonex.videolib.util;

import java.util.Locale;

/** Length limit of an edited clip and the time labels of the trim and timeline screens. */
public final class VideoLimits {

    public enum TimeFormat { PRECISE_TO_SECOND, PRECISE_TO_DECISECOND }

    private static final long MAX_DURATION_MS = 15000L;
    private static final String SHORT_FORMAT = "mm:ss";
    private static final String LONG_FORMAT = "HH:mm:ss";

    private VideoLimits() {}

    public static long getMaxDuration() {
        return MAX_DURATION_MS;
    }

    public static long getMaxDurationMs() {
        return MAX_DURATION_MS;
    }

    public static String getDefaultFormat() {
        return SHORT_FORMAT;
    }

    /** "mm:ss.S" (hours in front past one hour); also read by ffmpeg as a -ss/-t time. */
    public static String formatTime(long ms) {
        return formatTime(ms, 0, ms >= 3600000L ? LONG_FORMAT : SHORT_FORMAT, TimeFormat.PRECISE_TO_DECISECOND);
    }

    /** A duration for a label, rounded to whole seconds: "00:03". */
    public static String formatDuration(long ms) {
        // Rounds to the nearest second: 2500 ms gives 3 seconds and "00:03", while 2499 gives 2.
        long s = (Math.max(ms, 0) + 500) / 1000;
        return formatTime(s * 1000, 0, s >= 3600 ? LONG_FORMAT : SHORT_FORMAT, TimeFormat.PRECISE_TO_SECOND);
    }

    /** maxMs decides whether hours are shown; minMs is the least length a non-zero value shows. */
    public static String formatDuration(long ms, long minMs, long maxMs, TimeFormat format) {
        return formatTime(ms, minMs, Math.max(ms, maxMs) >= 3600000L ? LONG_FORMAT : SHORT_FORMAT, format);
    }

    public static String formatTime(long ms, long minMs, String pattern, TimeFormat format) {
        if (ms < 0) ms = 0;
        // Negatives become 0, and a value above 0 but below minMs is raised to minMs; 0 stays 0.
        if (ms > 0 && ms < minMs) ms = minMs;
        long tenths = ms / 100;
        // Decisecond mode truncates: 65,432 ms gives tenths 654, seconds 65 and "01:05.4".
        long totalSec = format == TimeFormat.PRECISE_TO_SECOND ? (ms + 500) / 1000 : tenths / 10;
        long h = totalSec / 3600, m = totalSec / 60 % 60, s = totalSec % 60;
        String text = LONG_FORMAT.equals(pattern)
                ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", h * 60 + m, s);
        return format == TimeFormat.PRECISE_TO_DECISECOND ? text + "." + tenths % 10 : text;
    }
}
