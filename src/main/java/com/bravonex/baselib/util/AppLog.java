/*
 * Builds an error log entry from the calling frame: the tag is the caller's simple class name,
 * optionally prefixed, and the message gains a (Class.java:line) suffix. Entries go to the static
 * listener when one is set, otherwise to Log.e.
 */
package com.bravonex.baselib.util;

import android.text.TextUtils;
import android.util.Log;

public class AppLog {
    public interface LogPrinter {
        public void print(String tag, String message);

        public void print(String tag, String message, Throwable tr);
    }
    public static final String tag = AppLog.class.getSimpleName();
    public static String tagPrefix = "";
    /**
     * When non-null, receives every error entry instead of Log.e.
     */
    public static LogPrinter listener;

    private static String buildTag(StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        // Keeps the text after the last dot: com.app.Foo becomes Foo, and with tagPrefix App the
        // tag is App:Foo.
        String tag = className.substring(className.lastIndexOf(".") + 1);
        if (!TextUtils.isEmpty(tagPrefix)) {
            return tagPrefix + ":" + tag;
        }

        return tag;
    }

    private static String buildLocation(StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        String tag = className.substring(className.lastIndexOf(".") + 1);
        return String.format(" (%s.java:%d)", tag, stackTraceElement.getLineNumber());
    }
    
    // Index 4 is the caller of the logging method.
    public static StackTraceElement currentStackElement() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Both error overloads call this directly; an extra method between the caller and this one
        // would shift the frame and tag the wrong class.
        return stackTrace[4];
    }

    public static void verbose(String string) {
    }

    public static void verbose(String string, Throwable throwable) {
    }

    public static void info(String string) {
    }

    public static void info(String string, Throwable throwable) {
    }

    public static void debug(String string) {
    }

    public static void warn(String string) {
    }

    public static void error(String string) {
        StackTraceElement stackTraceElement = currentStackElement();
        String tag = buildTag(stackTraceElement);
        String message = string + buildLocation(stackTraceElement);

        if(listener != null) {
            listener.print(tag, message);
        } else {
            Log.e(tag, message);
        }
    }

    public static void error(String string, Throwable throwable) {
        StackTraceElement stackTraceElement = currentStackElement();
        String tag = buildTag(stackTraceElement);
        String message = string + buildLocation(stackTraceElement);

        if(listener != null) {
            listener.print(tag, message, throwable);
        } else {
            Log.e(tag, message, throwable);
        }
    }
}
