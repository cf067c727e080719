/*
 * Pans a bitmap, scaled to the view's width, up and down inside the view in response to handler
 * messages, turning around at the top and bottom edges. onMeasure records the view size and
 * re-applies the current bitmap. setImageBitmap scales the bitmap with an image matrix and centers
 * the starting offset. ReboundHandler forwards messages to handleScrollMessage, which steps the
 * scroll position. The direction and offset are static, so every instance shares one scroll
 * position.
 */
package com.bravonex.app.featured;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.util.ImageUtils;

import java.lang.ref.WeakReference;

public class ReboundImageView extends AppCompatImageView {

    /**
     * Shared by all instances; true means the next steps move toward offset 0.
     */
    private static boolean scrollReverse = true;
    /**
     * -1 means no start offset yet; setImageBitmap sets it once, and handleScrollMessage ignores
     * messages until then.
     */
    private static int scrollOffset = -1;

    ImageUtils.Helper imageHelper;

    ReboundHandler handler;

    /**
     * Measured size from onMeasure; it stays 0 until the first measure pass.
     */
    int viewWidth;

    int viewHeight;
    Thread scrollThread = null;

    /**
     * Bitmap size after scaling to the view width, used as the scroll bound.
     */
    int scaledWidth = 0;

    int scaledHeight = 0;

    private int scrollDelay = 10;

    boolean running = false;

    public ReboundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReboundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();

    }

    private void initView() {
        setScaleType(ScaleType.CENTER);
        imageHelper = ImageUtils.getHelper(getContext());
        handler = new ReboundHandler(ReboundImageView.this);
    }

    /**
     * Stores 1000 divided by the speed converted from dp to pixels, so a faster speed gives a
     * smaller delay; a speed that converts to 50 px gives 20.
     */
    public void setSpeed(int speedValue) {
        scrollDelay = 1000 / DensityUtils.dpToPx(getContext(), speedValue);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The matrix scale type is set before the null check, so a null bitmap still switches it.
        setScaleType(ScaleType.MATRIX);
        if (bm == null) {
            return;
        }
        scaledHeight = bm.getHeight();
        scaledWidth = bm.getWidth();
        if (scaledWidth != 0 && viewWidth != 0) {
            // Scales to fill the view width. Example: a 500x2000 bitmap in a 1000-wide view gives
            // scale 2, scaled size 1000x4000. viewWidth is 0 before the first measure, so scaling
            // waits until onMeasure supplies the size.
            float scale = (float) viewWidth / scaledWidth;
            scaledWidth = (int) (scaledWidth * scale);
            scaledHeight = (int) (scaledHeight * scale);
            Matrix mat = new Matrix();
            // An image shorter than the view cannot scroll, so it is stretched to fill the view
            // instead.
            if (scaledHeight < viewHeight) {
                setScaleType(ScaleType.FIT_XY);
            } else {
                // Only the first image to reach this point centers the shared offset; for example,
                // scaled height 4000 in a 1000-high view starts at 1500. Later images keep
                // whatever offset is current.
                if (scrollOffset == -1) {
                    scrollOffset = (scaledHeight - viewHeight) / 2;
                }
                mat.setScale(scale, scale);
                setImageMatrix(mat);
            }
        }
    }

    // Moves the image one pixel per message, reversing direction at either edge
    private void handleScrollMessage(Message msg) {
        // Steps are dropped until the view is measured and an offset exists, and only messages
        // whose what is 291 move the image.
        if (viewHeight != 0 && viewWidth != 0 && scrollOffset != -1) {
            if (msg.what == 291) {
                if (!scrollReverse) {
                    // The offset is incremented before the bound check, so with scaled height 4000
                    // and view height 1000 the last scroll is to 2999; the step to 3000 only flips
                    // the direction.
                    if (++scrollOffset + viewHeight < scaledHeight) {
                        scrollTo(0, scrollOffset);
                    } else {
                        scrollReverse = true;
                    }
                } else {
                    // Moving back, the view scrolls down to offset 1, and the step that reaches 0
                    // flips the direction without scrolling.
                    if (--scrollOffset > 0) {
                        scrollTo(0, scrollOffset);
                    } else {
                        scrollReverse = false;
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int oldWidth = viewWidth;
        int oldHeight = viewHeight;
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Re-applies the bitmap only when the size changed, so the scale and matrix follow the new
        // width without redoing the work on every measure pass.
        if ((viewWidth != oldWidth || viewHeight != oldHeight) && getDrawable() instanceof BitmapDrawable) {
            setImageBitmap(((BitmapDrawable) getDrawable()).getBitmap());
        }
    }

    /**
     * Holds the view weakly so queued messages do not keep a detached view alive; messages that
     * arrive after the view is collected are dropped.
     */
    private static class ReboundHandler extends Handler {

        private final WeakReference<ReboundImageView> viewRef;

        ReboundHandler(ReboundImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (viewRef.get() != null) {
                viewRef.get().handleScrollMessage(msg);
            }
        }
    }
}
