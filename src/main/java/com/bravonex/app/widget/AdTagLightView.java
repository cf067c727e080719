/*
 * Styles itself entirely in its constructor with 9sp, dark grey, centred text. These are set after
 * the XML attributes are applied, so a layout cannot override those three.
 */
package com.bravonex.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/** The small "AD" label that marks a native banner (light theme) as an advertisement. */
public class AdTagLightView extends AppCompatTextView {

    public AdTagLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text given in the layout is kept; the label falls back to the default only when none was
        // set.
        if (TextUtils.isEmpty(getText())) {
            setText("AD");
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }
}
