/*
 * Wraps every bitmap set on the image view in an anti-aliased RoundCornerBitmapDrawable, using the
 * configured corner radius.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {

    /**
     * A negative value means half the bitmap width, so a 200 px wide bitmap gets a radius of 100.
     * Set it before setImageBitmap, since the radius is read only there.
     */
    public int cornerRadius = -1;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        RoundCornerBitmapDrawable drawable = new RoundCornerBitmapDrawable(getResources(), bm);
        drawable.setCornerRadius(cornerRadius<0?(bm.getWidth()/2):cornerRadius);
        drawable.setAntiAlias(true);
        setImageDrawable(drawable);
    }

    public void setCornerRadius(int corner){
        cornerRadius = corner;
    }
}
