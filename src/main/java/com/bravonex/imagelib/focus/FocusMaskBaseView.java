/*
 * Base for an on-screen focus mask that shows the photo through a mask shape. It does this by
 * painting with maskPaint, whose shader is a snapshot of the photo view. It holds the gesture
 * state, mask bitmap, focus center, drag offset and vertical mask scale that subclasses read and
 * update. animHandler drives fades of targetView. Message 1 fades it in over 150 ms and then
 * queues message 2 after 800 ms; message 2 fades out over 600 ms, then zeroes both views' alpha
 * and reports onFadeOut. Message 3 builds the shader and resets the scale. Message 4 fades in
 * without queuing a fade-out.
 */
package com.bravonex.imagelib.focus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.R;

public abstract class FocusMaskBaseView extends View implements FocusListener.RotationListener{
    /**
     * Subclasses draw only while this paint has a shader, so nothing appears until message 3 has
     * built one.
     */
    protected final Paint maskPaint = new Paint();
    protected ScaleGestureDetector scaleDetector;
    protected FocusListener rotationDetector;
    /**
     * Keyed by pointer id; updated with the current position on each move.
     */
    protected SparseArray<PointF> startPoints;
    /**
     * Keyed by pointer id; holds the reference position that move deltas are measured from.
     */
    protected SparseArray<PointF> lastPoints;
    protected boolean multiTouch;
    /**
     * True while the gesture is a plain tap; a second pointer or a drag past the touch slop clears
     * it.
     */
    protected boolean directMove;
    protected int touchSlop;
    protected Bitmap maskBitmap;
    protected Bitmap shaderBitmap;
    /**
     * Mask scale restored by message 3; subclasses may recompute it from a requested band height.
     */
    protected float defaultScale;

    /**
     * -1 marks that no focus has been placed yet; resetFocus sets it back.
     */
    protected float focusX = -1;
    protected float focusY = -1;
    /**
     * Displacement of a drag still in progress, added to the focus only while drawing and folded
     * in or cleared when a pointer lifts.
     */
    protected float offsetX = 0;
    protected float offsetY = 0;
    protected View targetView;
    protected Matrix shaderMatrix = new Matrix();

    /**
     * Vertical stretch applied to the mask bitmap when drawn.
     */
    protected float maskScale = 1.0f;
    protected MaskViewCallback maskViewCallback;
    protected FocusAreaListener focusAreaListener;

    /**
     * Forwards each pinch step to the subclass; returning true marks the event as consumed, so the
     * next scale factor is measured from this step.
     */
    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyScale(detector);
            return true;
        }
    }

    public FocusMaskBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusMaskBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    abstract void setTargetView(View targetView);

    abstract void setFocusArea(FocusAreaParams param);

    abstract void hide();

    abstract void applyScale(ScaleGestureDetector detector);

    public void setFocusAreaListener(FocusAreaListener l) {
        focusAreaListener = l;
    }

    /**
     * onTouchStart fires on the first finger down, onFocusAreaChanged with each new region, and
     * onFadeOut once the mask has been hidden.
     */
    public interface FocusAreaListener {
        void onTouchStart();

        void onFocusAreaChanged(FocusAreaParams param);

        void onFadeOut();
    }

    private void setMaskScale(float scale) {
        maskScale = scale;
        invalidate();
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the view, so every message
     * runs on the UI thread.
     */
    protected Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Animation anim;
            switch (msg.what) {
                case 1:
                    targetView.setAlpha(1f);
                    anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(150);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Chains straight into the fade-out so a fade-in always ends in a
                            // fade-out.
                            sendEmptyMessageDelayed(2, 800);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    targetView.startAnimation(anim);
                    break;
                case 2:
                    anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(600);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A view animation does not change the view's alpha property, so alpha
                            // is set to 0 here to keep both views hidden after the fade.
                            targetView.setAlpha(0f);
                            FocusMaskBaseView.this.setAlpha(0f);
                            if (focusAreaListener != null) {
                                focusAreaListener.onFadeOut();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    targetView.startAnimation(anim);
                    break;
                case 3:
                    // Builds the shader first so the mask has content when the scale change
                    // triggers a redraw.
                    updateShader();
                    setMaskScale(defaultScale);
                    break;
                case 4:
                    targetView.setAlpha(1f);
                    anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(150);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    targetView.startAnimation(anim);
                    break;
            }
        }
    };

    private void updateShader() {
        // Looks up the photo view by id from the root rather than using the targetView field,
        // which this local shadows.
        View targetView = getRootView().findViewById(R.id.roidapp_imagelib_imageFocusPhoto);
        if (targetView == null || targetView.getWidth() <= 0 || targetView.getHeight() <= 0) {
            AppLog.error("[createShader] NO target view!");
            if (animHandler != null) {
                // Retries every 500 ms until the photo view exists and has been laid out with a
                // non-zero size.
                animHandler.sendEmptyMessageDelayed(3, 500);
            }
            return;
        }

        // create bitmap.
        shaderBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        // draw target view to canvas.
        targetView.draw(new Canvas(shaderBitmap));
        // create Shader.
        Shader shader = createShader(shaderBitmap);
        // CLAMP repeats the edge pixels outside the snapshot instead of tiling it.
        maskPaint.setShader(shader);
    }

    private static Shader createShader(Bitmap origin) {
        return new BitmapShader(origin, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    public void setMaskViewCallback(MaskViewCallback maskViewCallback) {
        this.maskViewCallback = maskViewCallback;
    }

    /**
     * Lets the next setFocusArea(null) recenter the mask.
     */
    public void resetFocus() {
        focusX = -1;
        focusY = -1;
    }
}
