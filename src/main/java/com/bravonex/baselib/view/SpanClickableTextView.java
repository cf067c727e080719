/*
 * A text view whose layout text contains a %s placeholder that is replaced by a clickable span.
 * The constructor reads the span text and colour from styled attributes and calls setupSpan once,
 * so only the text present at construction is processed. Clicks on the span are forwarded to the
 * listener given to setOnClickListener.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravonex.baselib.R;

public class SpanClickableTextView extends AppCompatTextView {

    private String spanText;
    private View.OnClickListener clickListener;
    /**
     * Defaults to the view's current text colour when the attribute is absent.
     */
    private int spanColor;

    public SpanClickableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpanClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpanClickableTextView, defStyleAttr, 0);
        spanText = a.getString(R.styleable.SpanClickableTextView_sctv_span_text);
        spanColor = a.getColor(R.styleable.SpanClickableTextView_sctv_span_color, getCurrentTextColor());
        a.recycle();

        setupSpan();
    }

    // The listener is only kept for span clicks; it is not registered on the view itself.
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    private void onSpanClicked() {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    private void setupSpan() {

        if (getText() == null || spanText == null) {
            return;
        }
        // Limit 2 splits at the first %s only. "Agree to %s now" with span text "Terms" becomes
        // "Agree to ", a clickable "Terms", then " now", and any later %s markers stay in the
        // suffix. Without any %s the text is left as is.
        String[] sections = getText().toString().split("%s",2);

        if(sections.length < 2){
            return ;
        }

        setText(sections[0]);
        SpannableStringBuilder spannable = new SpannableStringBuilder(spanText);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onSpanClicked();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(spanColor);
            }
        }, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        append(spannable);
        append(sections[1]);

        // LinkMovementMethod routes taps to the span, and the transparent highlight stops the
        // pressed span from being shaded.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(getResources().getColor(android.R.color.transparent));

        // Returning true marks every long press as handled.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }
}
