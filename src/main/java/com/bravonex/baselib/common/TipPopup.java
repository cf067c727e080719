/*
 * Builds a PopupWindow around a content view through chained setters. create must come after
 * setContentView, setFocusable and setOutsideTouchable, because it reads them once. show places
 * the popup, centred horizontally on location[0], over the Activity's window. It also schedules
 * autoDismiss when a show duration is set. dismiss cancels that schedule and closes the window,
 * fading the content first when a fade duration is set.
 */
package com.bravonex.baselib.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** A small tip shown at a screen position for a while, then faded out. Mode 0 measures y from the bottom edge, others from the top. */
public class TipPopup {
    private final Context context;
    private View contentView;
    private int mode;
    private boolean outsideTouchable = true, focusable = true;
    private int fadeDuration;
    private float fadeFrom = 1f, fadeTo = 0f;
    private int[] location = new int[2];
    private long showDuration;
    private PopupWindow window;
    /**
     * Kept as one field so that dismiss can remove exactly the callback that show posted.
     */
    private final Runnable autoDismiss = () -> dismiss(true);

    public TipPopup(Context context) { this.context = context; }

    public TipPopup setContentView(View view) { contentView = view; return this; }
    public TipPopup setMode(int mode) { this.mode = mode; return this; }
    public TipPopup setOutsideTouchable(boolean touchable) { outsideTouchable = touchable; return this; }
    public TipPopup setFocusable(boolean focusable) { this.focusable = focusable; return this; }
    public TipPopup setLocation(int[] location) { this.location = location; return this; }
    public TipPopup setShowDuration(long ms) { showDuration = ms; return this; }

    public TipPopup setFadeAnimation(int duration, float from, float to) {
        fadeDuration = duration;
        fadeFrom = from;
        fadeTo = to;
        return this;
    }

    public TipPopup create() {
        // The focusable flag is fixed here, so a later setFocusable has no effect on this window.
        window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        window.setOutsideTouchable(outsideTouchable);
        window.setBackgroundDrawable(new ColorDrawable(0));
        return this;
    }

    public void show() {
        // Does nothing before create, while already showing, or without a live Activity to attach
        // to.
        if (window == null || window.isShowing() || !(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        // The view has not been laid out yet, so it is measured to learn its width for centring.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // For example, location[0] = 300 and a width of 120 give x = 240; location[0] = 40 gives
        // -20, which Math.max raises to 0.
        int x = location[0] - contentView.getMeasuredWidth() / 2;
        int gravity = (mode == 0 ? Gravity.BOTTOM : Gravity.TOP) | Gravity.START;
        // Resets the alpha, because an earlier animated dismiss left it at fadeTo.
        contentView.setAlpha(fadeFrom);
        window.showAtLocation(((Activity) context).getWindow().getDecorView(), gravity, Math.max(0, x), location[1]);
        // A duration of 0 or less keeps the tip up until dismiss is called.
        if (showDuration > 0) contentView.postDelayed(autoDismiss, showDuration);
    }

    public void dismiss(boolean animated) {
        if (window == null || !window.isShowing()) return;
        // Cancels a pending auto-dismiss, so a manual dismiss is not followed by a second one.
        contentView.removeCallbacks(autoDismiss);
        if (animated && fadeDuration > 0) {
            // The window closes only when the fade ends, and the content keeps alpha fadeTo until
            // the next show.
            contentView.animate().alpha(fadeTo).setDuration(fadeDuration).withEndAction(window::dismiss).start();
        } else {
            window.dismiss();
        }
    }
}
