/*
 * Shows short toast messages in three styles, plain, centred and placed by gravity, each backed by
 * one static Toast that is created on first use and afterwards reused by swapping its text. The
 * show overloads wrap their Context in a WeakReference and hand it to showToast or showCentered,
 * which need a live Context only to create the toast. All three styles share lastText,
 * lastShowTime and currentTime, so a message shown in one style affects the repeat check of the
 * others. Toasts are always built from the application context.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.InflateException;
import android.widget.TextView;
import android.widget.Toast;

import com.bravonex.baselib.util.CrashlyticsUtils;

import java.lang.ref.WeakReference;

public class ToastUtils {
    /**
     * Each of these is created once and never cleared, so it keeps the application context of its
     * first caller.
     */
    protected static Toast toast = null;
    protected static Toast gravityToast; //指定位置显示的toast
    protected static Toast centerToast;

    /**
     * Last text shown in any style; showToast compares against it by reference, the other two
     * styles with equals.
     */
    private static String lastText;
    private static long lastShowTime;
    /**
     * Set only on calls that reuse an existing toast; the first call in a style leaves it
     * unchanged.
     */
    private static long currentTime;

    public static void show(Context ctx, String text) {
        // ctx may be null: then nothing is shown until a toast exists, after which the Context is
        // not needed.
        showToast(new WeakReference<Context>(ctx), text);
    }

    public static void show(Context ctx, int textRes) {
        // Unlike the String overload, this returns early on a null Context even when a toast
        // already exists.
        if (ctx == null) return;
        Resources res = ctx.getResources();
        if (res == null) return;
        showToast(new WeakReference<Context>(ctx), res.getString(textRes));
    }

    /** A resource text in the centred style. */
    public static void show2(Context ctx, int textRes) {
        if (ctx == null) return;
        showCentered(new WeakReference<Context>(ctx), ctx.getResources().getString(textRes));
    }

    public static void show2(Context ctx, String text) {
        showCentered(new WeakReference<Context>(ctx), text);
    }

    /** A short message in the plain style. */
    public static void show3(Context ctx, String text) {
        showToast(new WeakReference<Context>(ctx), text);
    }

    public static void showToast(WeakReference<Context> weak, final String text) {
        // Every call is logged with its text, even when nothing ends up shown.
        CrashlyticsUtils.log("Show Toast in ToastUtils with : " + text);
        if (toast == null) {
            Context ctx = weak.get();
            if (ctx != null) {
                try {
                    // Built from the application context, so the static field keeps no caller
                    // Context.
                    toast = Toast.makeText(ctx.getApplicationContext(), text,
                            Toast.LENGTH_SHORT);
                    toast.show();
                    lastShowTime = System.currentTimeMillis();
                } catch (InflateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            currentTime = System.currentTimeMillis();
            // Reference comparison: equal text in a different String object is treated as new
            // text.
            if (text == lastText) {

                // show toast only if toast is not visible
                if (currentTime - lastShowTime > 0) {
                    // lastShowTime is reset to currentTime after every call, so the repeat shows
                    // unless the previous call recorded the same millisecond; e.g. two calls 2 ms
                    // apart both show.
                    toast.setText(text);
                    toast.show();
                }
            } else {

                // set the current toast to new string
                lastText = text;
                toast.setText(text);
                toast.show();
            }
        }
        lastShowTime = currentTime;
    }

    /**
     * 文字居中显示.
     */
    public static void showCentered(WeakReference<Context> weak, final String text) {
        if (centerToast == null) {
            Context ctx = weak.get();
            if (ctx != null) {
                try {
                    // Only InflateException is caught here, so other exceptions from makeText
                    // reach the caller.
                    centerToast = Toast.makeText(ctx.getApplicationContext(), text,
                            Toast.LENGTH_SHORT);
                    centerToast.setGravity(Gravity.CENTER, 0, 0);
                    centerToast.show();
                    lastShowTime = System.currentTimeMillis();
                } catch (InflateException e) {
                    e.printStackTrace();
                }
            }
        } else {
            currentTime = System.currentTimeMillis();
            // text must be non-null once the toast exists, since equals is called on it.
            if (text.equals(lastText)) {

                // show toast only if toast is not visible
                if (currentTime - lastShowTime > 0) {
                    centerToast.setText(text);
                    // Gravity is set again on every reuse, keeping the toast centred.
                    centerToast.setGravity(Gravity.CENTER, 0, 0);
                    centerToast.show();
                }
            } else {

                // set the current toast to new string
                lastText = text;
                centerToast.setText(text);
                centerToast.setGravity(Gravity.CENTER, 0, 0);
                centerToast.show();
            }
        }

        lastShowTime = currentTime;
    }

    /**
     * 指定位置文字显示. 居右(Gravity.RIGHT),居中(Gravity.CENTER),居左(Gravity.LEFT)
     */
    public static void showWithGravity(WeakReference<Context> weak, final String text, int gravity) {
        // Only exact CENTER, LEFT or RIGHT pass; combined values such as CENTER|TOP, or
        // Gravity.START, return without showing anything.
        switch (gravity) {
            case Gravity.CENTER:
                break;
            case Gravity.LEFT:
            case Gravity.RIGHT:
                break;
            default: {
                return;
            }
        }

        // Unlike the other two styles, this needs a live Context on every call, not only the
        // first.
        Context ctx = weak.get();
        if (ctx == null) {
            return;
        }

        if (gravityToast == null) {
            final WeakReference<Toast> toastWeak = new WeakReference<Toast>(
                    new Toast(ctx.getApplicationContext()));

            gravityToast = toastWeak.get();
            if (gravityToast != null) {
                // The toast uses a bare TextView with the platform toast_frame background instead
                // of the default layout, aligned by the given gravity.
                TextView toastTv = new TextView(ctx.getApplicationContext());
                toastTv.setText(text);
                toastTv.setGravity(gravity);
                toastTv.setBackgroundResource(android.R.drawable.toast_frame);

                gravityToast.setDuration(Toast.LENGTH_SHORT);
                gravityToast.setView(toastTv);
                gravityToast.show();
                lastShowTime = System.currentTimeMillis();
            }
        } else {
            currentTime = System.currentTimeMillis();
            if (text.equals(lastText)) {
                // show toast only if toast is not visible
                if ((currentTime - lastShowTime) > 0) {
                    // The cast holds because the only view ever set is the TextView built above;
                    // gravity is not reapplied, so the alignment from the first call stays for all
                    // later calls.
                    TextView toastTv = (TextView) gravityToast.getView();
                    toastTv.setText(text);
                    gravityToast.setView(toastTv);
                    gravityToast.show();
                }
            } else {
                // set the current toast to new string
                lastText = text;
                TextView toastTv = (TextView) gravityToast.getView();
                toastTv.setText(text);
                gravityToast.setView(toastTv);
                gravityToast.show();
            }
        }

        lastShowTime = currentTime;
    }
}
