/*
 * Replaces BitmapDrawable's drawing with a rounded rectangle filled by a shader of the bitmap,
 * stretched to the bounds.
 */
package com.bravonex.baselib.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/** A bitmap drawn into its bounds with rounded corners. */
public class RoundCornerBitmapDrawable extends BitmapDrawable {
    private final Paint shaderPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();
    private float cornerRadius;

    public RoundCornerBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        if (bitmap != null) {
            // Without a bitmap no shader is set, and draw then returns early.
            shaderPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public void setAntiAlias(boolean aa) {
        super.setAntiAlias(aa);
        shaderPaint.setAntiAlias(aa);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        rect.set(getBounds());
        // Each axis is scaled on its own, so aspect ratio is not kept: a 100×50 bitmap in 200×200
        // bounds is scaled by 2 across and 4 down.
        matrix.setScale(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        // The translation comes after the scale, so the bitmap's origin lands on the top-left
        // corner of the bounds.
        matrix.postTranslate(rect.left, rect.top);
        shaderPaint.getShader().setLocalMatrix(matrix);
        // Alpha and colour filter set on the drawable live on the base paint and are copied over
        // here at each draw, because only the shader paint draws.
        shaderPaint.setAlpha(getPaint().getAlpha());
        shaderPaint.setColorFilter(getPaint().getColorFilter());
        // A radius of 0 gives square corners.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shaderPaint);
    }
}
