/*
 * A button that reads the typefaceAsset layout attribute and draws its text in that asset font,
 * using the same loading step as TypefacedTextView.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class TypefacedButton extends AppCompatButton {
    public TypefacedButton(Context context) {
        this(context, null);
    }

    public TypefacedButton(Context context, AttributeSet attrs) {
        // Falls back to the platform button style, so the button looks like a plain one.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefacedTextView.applyTypeface(this, attrs);
    }
}
