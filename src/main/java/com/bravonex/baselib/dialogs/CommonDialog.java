/*
 * Shows a fixed-layout dialog with an optional image, a title, content text, an action button and
 * a close button. Setters called before the dialog is created only store their values, and
 * bindViews applies them when onCreate inflates the layout; setters called later also update the
 * bound views. The click listeners are read at click time, so they may be set at any point.
 */
package com.bravonex.baselib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.bravonex.baselib.R;
import com.bravonex.baselib.view.IconFontTextView;

public class CommonDialog extends Dialog {

    private String titleText;
    private String contentText;
    private String ctaText;

    private boolean imageVisible = true;
    private Drawable icon;

    private ImageView imageView;
    private TextView titleView;
    private TextView contentView;
    private Button ctaButton;
    private IconFontTextView closeButton;

    private View.OnClickListener ctaListener;
    private View.OnClickListener closeListener;

    public CommonDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires requestWindowFeature to run before setContentView; the transparent
        // window background lets the layout's own shape show instead of the default dialog frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.common_dialog_03);
        bindViews();
    }

    private void bindViews() {
        imageView = findViewById(R.id.image_view);
        // findViewById returns null when the layout has no view with this id, so the image is
        // optional; the other views are used unchecked and must exist in the layout.
        if (imageView != null) {
            imageView.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
            if (icon != null) {
                imageView.setImageDrawable(icon);
            }
        }

        titleView = findViewById(R.id.title);
        // Unset or empty text leaves the layout's own text in place.
        if (!TextUtils.isEmpty(this.titleText)) {
            titleView.setText(this.titleText);
        }
        contentView = findViewById(R.id.content);
        if (!TextUtils.isEmpty(this.contentText)) {
            contentView.setText(this.contentText);
        }
        ctaButton = findViewById(R.id.cta_btn);
        if (!TextUtils.isEmpty(this.ctaText)) {
            ctaButton.setText(this.ctaText);
        }
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctaListener != null) {
                    ctaListener.onClick(view);
                }
                // The listener runs first, while the dialog is still showing.
                CommonDialog.this.dismiss();
            }
        });

        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order is reversed here: dismiss first, then the close listener.
                CommonDialog.this.dismiss();
                if (closeListener != null) {
                    closeListener.onClick(view);
                }
            }
        });
    }

    @Override
    public void setTitle(@StringRes int id) {
        // Overrides Dialog.setTitle without calling super, so only the layout's title view gets
        // the text, stored for bindViews if the view is not bound yet.
        this.titleText = getContext().getString(id);
        if (titleView != null) {
            titleView.setText(this.titleText);
        }
    }

    public void setContent(@StringRes int id) {
        this.contentText = getContext().getString(id);
        if (contentView != null) {
            contentView.setText(this.contentText);
        }
    }

    public void setCtaText(@StringRes int id) {
        this.ctaText = getContext().getString(id);
        if (ctaButton != null) {
            ctaButton.setText(this.ctaText);
        }
    }

    public void setCtaListener(View.OnClickListener listener) {
        this.ctaListener = listener;
    }

    public void setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
    }

    public void setImageVisible(boolean visible) {
        this.imageVisible = visible;
        if (imageView != null) {
            imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        if (imageView != null && icon != null) {
            imageView.setImageDrawable(icon);
        }
    }

    @Override
    public void onBackPressed() {
        // The close listener gets a null view here, unlike on a close-button click, so it must not
        // rely on its argument.
        super.onBackPressed();
        if (closeListener != null) {
            closeListener.onClick(null);
        }
    }

}
