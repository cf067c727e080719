/*
 * Wraps an array of TextViews. setCallback and its aliases walk the views and, for each view whose
 * text holds spans, replace every URLSpan with a ClickableSpan. That span asks the callback first
 * and falls back to a browser. The view keeps the rewritten text and gets LinkMovementMethod so
 * the spans receive taps. with, of, create and linkify are four ways to build the same object.
 */
package com.bravonex.baselib.support;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/** Routes the clicks on the links in a set of TextViews to one callback. */
public class ViewBatch {

    /**
     * The three defaults chain onLinkClick to onLinkClicked to onUrlClick, and bind calls only
     * onLinkClick, so overriding any one of them takes effect. With none overridden, every link
     * goes to the browser.
     */
    public interface ViewBatchCallback {
        default boolean onLinkClick(TextView view, String url) {
            return onLinkClicked(view, url);
        }

        default boolean onLinkClicked(TextView view, String url) {
            return onUrlClick(view, url);
        }

        /** Returns true when the click was handled; otherwise the link opens in a browser. */
        default boolean onUrlClick(TextView view, String url) {
            return false;
        }
    }

    private final TextView[] views;

    private ViewBatch(TextView[] views) {
        // A null array becomes empty, so setCallback then does nothing.
        this.views = views == null ? new TextView[0] : views;
    }

    public static ViewBatch with(TextView[] views) {
        return new ViewBatch(views);
    }

    public static ViewBatch of(TextView[] views) {
        return new ViewBatch(views);
    }

    public static ViewBatch create(TextView[] views) {
        return new ViewBatch(views);
    }

    public static ViewBatch linkify(TextView view) {
        return new ViewBatch(new TextView[]{view});
    }

    public ViewBatch setCallback(ViewBatchCallback callback) {
        for (TextView view : views) {
            // Null entries are skipped.
            if (view != null) {
                bind(view, callback);
            }
        }
        return this;
    }

    public ViewBatch apply(ViewBatchCallback callback) {
        return setCallback(callback);
    }

    public ViewBatch setOnLinkClickListener(ViewBatchCallback callback) {
        return setCallback(callback);
    }

    private static void bind(final TextView view, final ViewBatchCallback callback) {
        CharSequence text = view.getText();
        // Plain String text has no link spans to replace, so it is left alone and gets no movement
        // method.
        if (!(text instanceof Spanned)) {
            return;
        }
        // Copies the text with its spans, so the replacement works on a SpannableString that
        // setText can take back.
        SpannableString spannable = new SpannableString(text);
        // A second setCallback finds no URLSpans, since they were already replaced, so the links
        // keep the first callback.
        for (final URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            // The URLSpan is removed so it can't also open the url; the new span keeps its range
            // and flags.
            spannable.removeSpan(span);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The url comes from the removed span captured here.
                    String url = span.getURL();
                    if (callback != null && callback.onLinkClick(view, url)) {
                        return;
                    }
                    // When no app handles the url, the exception is swallowed and the tap does
                    // nothing.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK lets the start succeed when the widget's context is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        widget.getContext().startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            }, start, end, flags);
        }
        view.setText(spannable);
        // A ClickableSpan only gets taps when its TextView uses LinkMovementMethod.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
