/*
 * Builds a centred consent sentence from a localized template split on "#s" markers and inserts
 * two bold, clickable phrases, the end-user agreement and the privacy policy, each opening its
 * page in SimpleWebViewActivity. Both constructors run setupText, so the text, colour and link
 * handling are fixed when the view is inflated.
 */
package com.bravonex.cloudlib.sns.login;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravonex.baselib.common.SimpleWebViewActivity;
import com.bravonex.cloudlib.R;

public class LoginTipsTextView extends AppCompatTextView {
    public LoginTipsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupText();
    }

    public LoginTipsTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        setupText();
    }

    private void setupText() {
        setTextColor(getResources().getColor(R.color.text_dark_description));
        setGravity(Gravity.CENTER);
        // The limit of 3 yields at most three pieces: "Agree to #s and #s." gives ["Agree to ", "
        // and ", "."]. Any further "#s" stays inside the third piece as written. With no marker
        // there is one piece, and the two phrases follow it with nothing between them.
        String[] tips = getContext().getString(R.string.login_dialog_agree_tip).split("#s", 3);
        setText(tips[0]);

        //eula
        SpannableStringBuilder eulaBuilder = new SpannableStringBuilder(getResources().getString(
                R.string.sns_eula));
        // The span covers the whole phrase. updateDrawState drops the underline and reuses the
        // view's current text colour, so the link looks like bold body text instead of a default
        // link.
        eulaBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                SimpleWebViewActivity.start(getContext(), "https://editor-app.example/protocol/terms.html",
                        getResources().getString(R.string.sns_eula));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getCurrentTextColor());
            }
        }, 0, eulaBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        eulaBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, eulaBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Appending the builder rather than a String keeps its spans.
        append(eulaBuilder);
        // Each template piece is appended only if the split produced it, so a template with fewer
        // markers cannot index past the array.
        if (tips.length > 1) {
            append(tips[1]);
        }

        //privacy policy
        SpannableStringBuilder privacyBuilder = new SpannableStringBuilder(getResources().getString(
                R.string.login_dialog_privacy_policy));
        privacyBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                SimpleWebViewActivity.start(getContext(), "https://editor-app.example/protocol/privacy.html",
                        getResources().getString(R.string.login_dialog_privacy_policy));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getCurrentTextColor());
            }
        }, 0, privacyBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, privacyBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(privacyBuilder);

        if (tips.length > 2) {
            append(tips[2]);
        }

        // LinkMovementMethod is what delivers taps to ClickableSpan.onClick; without it the
        // phrases are not clickable. The transparent highlight hides the tap-highlight background.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(getResources().getColor(android.R.color.transparent));

        // Returning true marks every long press as handled, so no further long-press handling runs
        // on this view.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }
}
