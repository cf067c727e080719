/*
 * A text view whose font comes from an asset named by the typefaceAsset layout attribute. The
 * static applyTypeface step is shared with TypefacedButton and runs once, at construction.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravonex.baselib.R;
import com.bravonex.baselib.util.TypefaceUtils;

public class TypefacedTextView extends AppCompatTextView {
    public TypefacedTextView(Context context) {
        this(context, null);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(this, attrs);
    }

    static void applyTypeface(android.widget.TextView view, AttributeSet attrs) {
        // Views built in code pass no attributes, and the layout editor preview skips asset
        // loading, so both keep the default typeface.
        if (attrs == null || view.isInEditMode()) {
            return;
        }
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
        String asset = a.getString(R.styleable.TypefacedTextView_typefaceAsset);
        a.recycle();
        if (asset != null) {
            // Passes on the current typeface's style, such as bold or italic, so the asset font
            // shows with the same style; 0 (normal) is used when no typeface is set.
            view.setTypeface(TypefaceUtils.loadTypeface(view.getContext(), asset), view.getTypeface() == null ? 0 : view.getTypeface().getStyle());
        }
    }
}
