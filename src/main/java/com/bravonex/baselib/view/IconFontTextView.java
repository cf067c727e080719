/*
 * Shows text in the icon font that TypefaceUtils loads by file name, so glyph codes in the text
 * render as icons.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravonex.baselib.util.TypefaceUtils;

public class IconFontTextView extends AppCompatTextView {
    public static final String ICON_FONT = "iconfont.ttf";

    public IconFontTextView(Context context) {
        this(context, null);
    }

    public IconFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public IconFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The font is not loaded in the layout editor.
        if (!isInEditMode()) {
            setTypeface(TypefaceUtils.loadTypeface(context, ICON_FONT));
        }
        // Font padding is turned off so the icon glyph sits tight against the view bounds.
        setIncludeFontPadding(false);
    }
}
