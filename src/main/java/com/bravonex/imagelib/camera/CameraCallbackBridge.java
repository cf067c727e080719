/*
 * Renders the watermark drawable into a new ARGB bitmap at its intrinsic size on each call;
 * returns null when the drawable can't be loaded.
 */
package com.bravonex.imagelib.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.imagelib.R;

/** What the camera asks of the app: the watermark drawn into recorded videos. */
public class CameraCallbackBridge {
    public static Bitmap getWaterMark() {
        Drawable d = ContextCompat.getDrawable(TheApplication.getAppContext(), R.drawable.img_watermark_b);
        if (d == null) return null;
        // Drawables without an intrinsic size report -1, so each side is floored at 1.
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }
}
