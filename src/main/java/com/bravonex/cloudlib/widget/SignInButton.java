/*
 * Inflates a fixed layout into this FrameLayout and styles its background, icon area and title
 * from the SignInButton XML attributes. The constructor reads every attribute once and applies
 * each value only when the matching child view was found, so a layout lacking one of the ids just
 * skips that part. The icon area shows at most one of an icon-font glyph or a drawable, and the
 * glyph is preferred when both are given.
 */
package com.bravonex.cloudlib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.R;

public class SignInButton extends FrameLayout {

    private View mainView;
    private View iconGroup;
    private IconFontTextView iconFontView;
    private ImageView iconImage;
    private TextView titleView;

    /**
     * Both constructors take an AttributeSet, so the button is built from XML; this one passes a
     * default style of 0.
     */
    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children directly under this view, which is why
        // findViewById on this view finds them.
        inflater.inflate(R.layout.cloud_login_btn, this, true);
        mainView = findViewById(R.id.main);
        iconGroup = findViewById(R.id.icon_group);
        iconFontView = findViewById(R.id.icon_iconfont);
        iconImage = findViewById(R.id.icon_drawable);
        titleView = findViewById(R.id.title);
        TypedArray array = null;
        array = context.obtainStyledAttributes(attrs, R.styleable.SignInButton);
        // Defaults used when an attribute is absent: transparent colours, resource id 0 meaning
        // none, and 14 for the title size.
        int background = Color.TRANSPARENT;
        int iconBack = Color.TRANSPARENT;
        int backgroundRes = 0;
        int iconRes = 0;
        int iconFont = 0;
        int titleId = 0;
        float titleSize = 14F;
        background = array.getColor(R.styleable.SignInButton_btnBackgroundColor, background);
        iconBack = array.getColor(R.styleable.SignInButton_iconBackgroundColor, iconBack);
        backgroundRes = array.getResourceId(R.styleable.SignInButton_iconBackgroundRes, backgroundRes);
        iconRes = array.getResourceId(R.styleable.SignInButton_iconDrawableId, iconRes);
        iconFont = array.getResourceId(R.styleable.SignInButton_iconFontId, iconFont);
        titleId = array.getResourceId(R.styleable.SignInButton_textId, titleId);
        titleSize = array.getDimension(R.styleable.SignInButton_textSize, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, titleSize, context.getResources().getDisplayMetrics()));
        // Every value is read before recycle, since the array must not be used after it.
        array.recycle();
        if (mainView != null) {
            // When iconBackgroundRes is set it replaces the background of the whole main view, and
            // btnBackgroundColor is then ignored.
            if (backgroundRes != 0) {
                mainView.setBackgroundResource(backgroundRes);
            } else {
                mainView.setBackgroundColor(background);
            }
        }

        if (iconGroup != null) {
            iconGroup.setBackgroundColor(iconBack);
        }

        // If iconFontId and iconDrawableId are both set, the glyph is shown and the drawable stays
        // hidden.
        if (iconFontView != null && iconImage != null) {
            if (iconFont != 0) {
                iconFontView.setText(iconFont);
                iconFontView.setVisibility(View.VISIBLE);
                iconImage.setVisibility(View.GONE);
            } else if (iconRes != 0) {
                iconImage.setImageResource(iconRes);
                // FIT_XY stretches the drawable to the view's bounds without keeping its aspect
                // ratio.
                iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                iconImage.setVisibility(View.VISIBLE);
                iconFontView.setVisibility(View.GONE);
            } else {
                iconImage.setVisibility(View.GONE);
                iconFontView.setVisibility(View.GONE);
            }
        }

        // Without textId the title keeps the text, colour and size from the layout, so textSize
        // alone has no effect.
        if (titleView != null && titleId != 0) {
            titleView.setTextColor(Color.BLACK);
            titleView.setText(titleId);
            // The attribute is read in pixels and applied as pixels, while the 14F default is
            // converted from sp to pixels first.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }
    }
}
