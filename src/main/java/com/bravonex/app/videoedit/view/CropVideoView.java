/*
 * Video view that overlays a CropOverlay frame the user can move or resize, and reports the frame
 * as fractions of the view size. The overlay exists only once setupLayoutListener has seen a
 * layout with non-zero size. Before that, touches and drawing skip it, and a ratio set through
 * setCropRatio is only stored, then replaced when initCropper applies the view's own aspect.
 * setCropRatio builds a centered starting rectangle through computeCropRect, and onTouchEvent
 * feeds finger deltas into the overlay.
 */
package com.bravonex.app.videoedit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.bravonex.imagelib.crop.CropOverlay;

public class CropVideoView extends VideoView {

    /**
     * Hit code from getHit at touch down, passed to handleMotion on each move so the same edge or
     * the body keeps being dragged.
     */
    int dragMode;
    float lastTouchX;
    float lastTouchY;

    private CropOverlay cropper;
    /**
     * Non-null only between a down that hit the overlay and the following up; moves are ignored
     * while it is null.
     */
    private CropOverlay activeCropper = null;
    private int viewWidth;
    private int viewHeight;
    private int cropRatioWidth = 0;
    private int cropRatioHeight = 0;

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed so onDraw runs for this view and the overlay is painted over the video.
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (cropper != null) {
            cropper.refresh();
        }
    }

    public void setupLayoutListener() {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for a layout pass with a non-zero size, so the cropper
                // is built from a real size; the listener then removes itself to run once.
                if (right - left != 0 && bottom - top != 0) {
                    viewWidth = right - left;
                    viewHeight = bottom - top;

                    initCropper();
                    removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (cropper != null) {
                    int edge = cropper.getHit(event.getX(), event.getY());
                    // 1 表示未命中裁剪框，32 表示在框内（移动）
                    if (edge != 1) {
                        dragMode = edge;
                        activeCropper = cropper;
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        if (edge == 32) {
                            activeCropper.setMode(CropOverlay.TouchMode.Move);
                        } else {
                            activeCropper.setMode(CropOverlay.TouchMode.Grow);
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (activeCropper != null) {
                    // Deltas are measured from the previous event, not the down point, which is
                    // why the last position is updated after each move.
                    float dx = event.getX() - lastTouchX;
                    float dy = event.getY() - lastTouchY;
                    activeCropper.handleMotion(dragMode, dx, dy);
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (activeCropper != null) {
                    activeCropper.setMode(CropOverlay.TouchMode.None);
                }
                activeCropper = null;
                break;

            default:
                break;
        }
        // Returns true for every event, so the view keeps the whole gesture even when the touch
        // misses the overlay.
        return true;
    }

    /**
     * 设置裁剪比例
     *
     * @param w 宽度比例（0 表示自由比例，-1 表示使用视图宽高）
     * @param h 高度比例（0 表示自由比例，-1 表示使用视图宽高）
     */
    public void setCropRatio(int w, int h) {
        // 均为 -1 时使用视图自身的宽高
        if (w == -1 && h == -1) {
            cropRatioWidth = viewWidth;
            cropRatioHeight = viewHeight;
        } else {
            cropRatioWidth = w;
            cropRatioHeight = h;
        }

        if (cropper != null) {
            // The overlay is set up in view coordinates with the view's own matrix; the last
            // argument is true only when both ratio parts are non-zero.
            Rect surface = new Rect(0, 0, viewWidth, viewHeight);
            RectF initialCrop = computeCropRect(cropRatioWidth, cropRatioHeight);
            Matrix m = getMatrix();
            cropper.setup(m, surface, initialCrop, false,
                    (cropRatioWidth != 0) && (cropRatioHeight != 0));

            // 重绘裁剪器
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropper != null) {
            cropper.draw(canvas);
        }
    }

    private void initCropper() {

        CropOverlay newCropper = new CropOverlay(this);
        newCropper.setFocused(true);
        cropper = newCropper;

        // Passing the view size as the ratio makes the first frame match the view's aspect, e.g.
        // 1080x1920 gives a full-size 1080x1920 rectangle.
        setCropRatio(viewWidth, viewHeight);
    }

    private RectF computeCropRect(int ratioWidth, int ratioHeight) {
        int width = viewWidth;
        int height = viewHeight;

        int cropW = Math.min(width, height); // 默认初始裁剪尺寸为视图最小边
        int cropH = cropW;

        // 根据比例计算裁剪框大小
        if (ratioWidth != 0 && ratioHeight != 0) {
            // Example for a 1080x1920 view and 16:9: cropH = 1080*9/16 = 607 after integer
            // division, which fits, so the frame is 1080x607 with top (1920-607)/2 = 656.
            if (ratioWidth > ratioHeight) { // 横屏比例（宽度更大）
                cropH = width * ratioHeight / ratioWidth;
                if (cropH > height) {
                    cropW = height * ratioWidth / ratioHeight;
                    cropH = height;
                } else {
                    cropW = width;
                }
            } else { // 竖屏或方形比例（高度更大或相等）
                // Equal parts take this branch, so 1:1 on 1080x1920 first gives cropW = 1920,
                // which is too wide, and falls back to 1080x1080.
                cropW = height * ratioWidth / ratioHeight;
                if (cropW > width) {
                    cropH = width * ratioHeight / ratioWidth;
                    cropW = width;
                } else {
                    cropH = height;
                }
            }
        }

        // 当比例为 0:0 时使用最小边 4/5 的正方形
        if (ratioWidth == 0 && ratioHeight == 0) {
            // On 1080x1920 this gives 864x864 placed at (108, 528). A ratio with just one zero
            // part skips both blocks and keeps the full min-side square.
            cropW = cropW * 4 / 5;
            cropH = cropW;
        }

        // 居中计算起始坐标
        int left = (width - cropW) / 2;
        int top = (height - cropH) / 2;

        return new RectF(left, top, left + cropW, top + cropH);
    }


    public RectF getCropResult() {
        // Returns null until the overlay exists and the view has a size, which also avoids
        // dividing by zero below.
        if (cropper == null || viewWidth == 0 || viewHeight == 0) return null;

        // Example: a frame from 108 to 972 across a 1080-wide view becomes left 0.1 and right 0.9.
        RectF cropRect = cropper.getCropRect();
        // 归一化处理：将绝对坐标转换为比例值
        return new RectF(
                cropRect.left / viewWidth,
                cropRect.top / viewHeight,
                cropRect.right / viewWidth,
                cropRect.bottom / viewHeight
        );
    }
}
