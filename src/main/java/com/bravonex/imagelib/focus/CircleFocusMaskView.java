/*
 * Draws a circular focus mask over an image and tracks where it is. The view keeps a focus center
 * (focusX, focusY) and a maskScale, draws an alpha mask bitmap there through the paint's shader,
 * and reports the area as a circle to the focus listener. During a touch, the view can jump the
 * center to a tapped point, move it by a drag whose offset is folded in on release, or resize it
 * when pinch events are fed to a ScaleGestureDetector, with applyScale multiplying the scale by
 * the detector's factor. The target view's visibility is coordinated by posting numbered messages
 * to the base class's animHandler.
 */
package com.bravonex.imagelib.focus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import com.bravonex.imagelib.R;

public class CircleFocusMaskView extends FocusMaskBaseView {
    float startOffset;

    public CircleFocusMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CircleFocusMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        startPoints = new SparseArray<>();
        lastPoints = new SparseArray<>();
        multiTouch = false;
        directMove = true;

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        if (null != vc) {
            touchSlop = vc.getScaledTouchSlop();
        }

        // The circle drawable is converted once to an alpha-only mask, which onDraw and
        // notifyFocusChanged then reuse.
        Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.foucus_mask_circle);
        maskBitmap = createAlphaMask(tmp);
        startOffset = 0;
        // 1.3 is the starting default. setFocusArea with a circle replaces it with a value worked
        // out from the requested radius.
        defaultScale = 1.3f;
    }

    @Override
    public void setTargetView(View targetView) {
        this.targetView = targetView;
        if (animHandler != null) {
            animHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public void applyScale(ScaleGestureDetector detector) {
        if (null == detector) {
            return;
        }
        // Pinches are ignored while there is no target view or while it is fully transparent.
        if (null == targetView || targetView.getAlpha() == 0) {
            return;
        }
        // A new scale is accepted only if the scaled mask height fits the larger side of the view.
        // For example, maskScale 1.0, a factor of 1.2 and a mask height of 200 give 240, which a
        // 1080×1920 view accepts. The result is then clamped to 0.1–10 in every case.
        float scale = maskScale * detector.getScaleFactor();
        if (maskBitmap != null) {
            float scaledHeight = scale * maskBitmap.getHeight();
            int width = getWidth();
            // only accept the new scale while the mask still fits in the view
            if (scaledHeight <= Math.max(getHeight(), width)) {
                maskScale = scale;
            }
        }
        maskScale = Math.max(0.1f, Math.min(maskScale, 10.0f));
        invalidate();
    }

    @Override
    public void setFocusArea(FocusAreaParams params) {
        if (null == params) {
            // With null params and no center yet (negative coordinates), the center waits for the
            // first layout, when width and height are known. If a center already exists, the
            // current area is simply reported again.
            if ((focusX < 0) || (focusY < 0)) {
                ViewTreeObserver vto = getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int w = getWidth();
                        int h = getHeight();

                        focusX = w / 2;
                        focusY = h / 2;
                        notifyFocusChanged();
                        invalidate();
                        ViewTreeObserver vto = getViewTreeObserver();
                        // The listener removes itself, so the centering runs once.
                        vto.removeGlobalOnLayoutListener(this);
                    }

                });
            } else {
                notifyFocusChanged();
            }
        } else {
            int type = params.getType();
            if (type == FocusAreaParams.TYPE_CIRCLE) {
                focusX = params.getCenterX();
                focusY = params.getCenterY();
                final float radius = params.getRadius();

                ViewTreeObserver vto1 = getViewTreeObserver();
                vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (null == maskBitmap) {
                            Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.foucus_mask_linear);
                            maskBitmap = createAlphaMask(tmp);
                        }
                        // The scale is chosen so that half the mask height equals the requested
                        // radius. For example, radius 150 with a mask height of 200 gives 150 /
                        // 100 = 1.5, which also becomes the current maskScale.
                        defaultScale = radius / (maskBitmap.getHeight() / 2.0f);
                        maskScale = defaultScale;
                        notifyFocusChanged();
                        invalidate();
                        ViewTreeObserver vto = getViewTreeObserver();
                        vto.removeGlobalOnLayoutListener(this);
                    }
                });
            } else {
                // Only circle parameters are accepted, and any other type throws.
                throw new IllegalArgumentException("Invalid parameter!");
            }
        }
        // If the target is fully transparent, message 1 is sent at once. Otherwise any running
        // animation on the target is cancelled with its listener detached, the target is set back
        // to full opacity, and message 2 is posted after 500 ms.
        if (null != animHandler && null != targetView) {
            if (targetView.getAlpha() == 0) {
                animHandler.sendEmptyMessage(1);
            } else {
                if (targetView.getAnimation() != null) {
                    targetView.getAnimation().cancel();
                    targetView.getAnimation().setAnimationListener(null);
                    targetView.clearAnimation();
                    targetView.setAlpha(1.0f);
                }
                animHandler.sendEmptyMessageDelayed(2, 500L);
            }
        }
        if (getAlpha() == 0) {
            setAlpha(1.0f);
        }
    }

    public float getCenterX() {
        return focusX;
    }

    public float getCenterY() {
        return focusY;
    }

    @Override
    public void hide() {
        // Removing pending messages 1 and 2 keeps an already queued message from acting after the
        // view is hidden.
        setVisibility(View.GONE);
        if (null != animHandler) {
            animHandler.removeMessages(1);
            animHandler.removeMessages(2);
        }
    }

    private static Bitmap createAlphaMask(Bitmap source) {
        // ALPHA_8 keeps only the alpha channel of the source, and its colors are discarded.
        Bitmap b = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(b);
        c.drawBitmap(source, 0, 0, null);
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Negative coordinates are treated as no center yet, so nothing is drawn.
        if ((focusX < 0) || (focusY < 0)) {
            return;
        }

        float bW = maskBitmap.getWidth() / 2.0f;
        float bH = maskBitmap.getHeight() / 2.0f;
        // top-left corner of the scaled mask centered on the moved focus point
        float x0 = focusX + offsetX - bW * maskScale;
        float y0 = focusY + offsetY - bH * maskScale;

        // Drawing happens only when maskPaint has a shader. The shader's local matrix is the
        // inverse of the canvas translate-then-scale, so the combined transform is the identity.
        // The shader therefore stays aligned with view coordinates while the mask bitmap is moved
        // and scaled.
        if (null != maskPaint.getShader()) {
            shaderMatrix.setScale(1.0f / maskScale, 1.0f / maskScale);
            shaderMatrix.preTranslate(-x0, -y0);
            maskPaint.getShader().setLocalMatrix(shaderMatrix);
            canvas.translate(x0, y0);
            canvas.scale(maskScale, maskScale);
            canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int actionIndex = 0;
        actionIndex = ev.getActionIndex();

        int pointerId = ev.getPointerId(actionIndex);
        int actionMasked = ev.getActionMasked();
        int pointCount = ev.getPointerCount();

        // Any event with two or more pointers marks the gesture as multi-touch, turns off direct
        // moves until the next single-finger release, and feeds the scale detector.
        if (pointCount >= 2) {
            multiTouch = true;
            directMove = false;
            scaleDetector.onTouchEvent(ev);
        }

        switch (actionMasked) {

            case MotionEvent.ACTION_DOWN:
                if (null != focusAreaListener) {
                    focusAreaListener.onTouchStart();
                }
                if (maskViewCallback != null) {
                    maskViewCallback.onMaskTouch(ev);
                }
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN:
                // ACTION_DOWN falls through to here, so the first pointer is recorded the same way
                // as later pointers, and a pending message 2 is cancelled while a finger is down.
                animHandler.removeMessages(2);

                PointF point = new PointF();
                point.x = ev.getX(actionIndex);
                point.y = ev.getY(actionIndex);
                startPoints.put(pointerId, point);

                // The start and last points are separate PointF objects, so updating the start
                // point in ACTION_MOVE leaves the reference point untouched.
                PointF point2 = new PointF();
                point2.x = ev.getX(actionIndex);
                point2.y = ev.getY(actionIndex);
                lastPoints.put(pointerId, point2);
                if (getAlpha() == 0) {
                    setAlpha(1.0f);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (maskViewCallback != null) {
                    maskViewCallback.onMaskTouch(ev);
                }
                // When the only tracked pointer lifts, a tap (directMove still true) jumps the
                // center to the lift point, and a drag commits its offset. The target's alpha then
                // decides whether to show the target, fade the mask out, or post message 2 after
                // 800 ms for a tap or 500 ms for a drag.
                if (startPoints.size() == 1) {
                    if (directMove) {
                        focusX = ev.getX();
                        focusY = ev.getY();
                    } else {
                        focusX += offsetX;
                        focusY += offsetY;
                    }
                    notifyFocusChanged();
                    if (null != targetView) {
                        float alpha = targetView.getAlpha();
                        if (alpha == 0) {
                            if (directMove) {
                                if (getAlpha() == 0) {
                                    setAlpha(1.0f);
                                }
                                animHandler.sendEmptyMessage(1);
                            } else if (getAlpha() == 1) {
                                setAlpha(0.0f);
                                if (focusAreaListener != null) {
                                    focusAreaListener.onFadeOut();
                                }
                            }
                        } else if (alpha == 1.0f) {
                            if (directMove) {
                                if (targetView.getAnimation() != null) {
                                    targetView.getAnimation().cancel();
                                    targetView.getAnimation().setAnimationListener(null);
                                    targetView.clearAnimation();
                                    targetView.setAlpha(1.0f);
                                }
                                animHandler.sendEmptyMessageDelayed(2, 800L);
                            } else {
                                animHandler.sendEmptyMessageDelayed(2, 500L);
                            }
                        }
                    }
                    directMove = true;
                } else if (startPoints.size() == 2) {
                    // save single center
                    focusX += offsetX;
                    focusY += offsetY;

                    // The last positions of the first two pointers are refreshed, so the finger
                    // that stays down measures its next move from where it is now rather than from
                    // where the pinch began.
                    for (int i = 0; i < ev.getPointerCount(); i++) {
                        if (i < 2) {
                            PointF moveP2 = lastPoints.get(ev.getPointerId(i));
                            if (moveP2 != null) {
                                moveP2.x = ev.getX(i);
                                moveP2.y = ev.getY(i);
                            }
                        }
                    }
                }
                // The offsets are cleared on every release path, because any committed offset has
                // already been added to the focus point.
                offsetY = offsetX = 0;
                startPoints.remove(pointerId);
                lastPoints.remove(pointerId);
                // A cancelled gesture ends every pointer, so nothing is kept for the next one.
                if (actionMasked == MotionEvent.ACTION_CANCEL) {
                    startPoints.clear();
                    lastPoints.clear();
                    directMove = true;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each of the first two pointers contributes its current position minus its
                // reference position, and the sum is divided by the pointer count. For example,
                // one finger moved 30 px right gives 30 / 1 = 30, and two fingers both moved 30 px
                // give 60 / 2 = 30.
                float[] offsetArrayX = new float[]{0, 0};
                float[] offsetArrayY = new float[]{0, 0};
                for (int i = 0; i < ev.getPointerCount(); i++) {

                    if (i < 2) {

                        PointF moveP1 = startPoints.get(ev.getPointerId(i));
                        PointF moveP2 = lastPoints.get(ev.getPointerId(i));
                        if (moveP1 != null) {
                            moveP1.x = ev.getX(i);
                            moveP1.y = ev.getY(i);
                            offsetArrayX[i] = moveP1.x - moveP2.x;
                            offsetArrayY[i] = moveP1.y - moveP2.y;
                        }
                    }

                }

                float offX = (offsetArrayX[0] + offsetArrayX[1]) / ev.getPointerCount();
                float offY = (offsetArrayY[0] + offsetArrayY[1]) / ev.getPointerCount();

                if (Math.abs(offX) >= touchSlop || Math.abs(offY) >= touchSlop) {// 位移阈值

                    if (targetView != null && targetView.getAlpha() == 0) {
                        animHandler.sendEmptyMessage(4);
                    }

                    if (getAlpha() == 0) {
                        setAlpha(1.0f);
                    }

                    // If the moved center would leave the view on an axis, that axis keeps its
                    // previous offset, so the center stops at the edge. For example, with width
                    // 1000, focusX 980 and offX 40, the result 1020 is out of range and offsetX is
                    // kept.
                    float newx = focusX + offX;
                    float newy = focusY + offY;

                    if (newx < 0 || newx > getWidth()) {
                        offX = offsetX;
                    }
                    if (newy < 0 || newy > getHeight()) {
                        offY = offsetY;
                    }
                    // The offsets are added to focusX and focusY only on release. Until then,
                    // onDraw draws at focus plus offset.
                    offsetX = offX;
                    offsetY = offY;

                    directMove = false;
                    invalidate();

                } else {
                    invalidate();
                }
                break;
            default:
                invalidate();
                break;
        }
        // Every event is consumed, so touches on the mask don't reach the views underneath.
        return true;
    }

    private void notifyFocusChanged() {
        if ((null != focusAreaListener) && (null != maskBitmap)) {
            // The reported radius is half the mask width times maskScale; for example, a width of
            // 200 at scale 1.5 gives 150. The view width is passed along with it.
            float r = maskBitmap.getWidth() / 2.0f;
            FocusAreaParams params = new FocusAreaParams();
            params.setCircle(focusX, focusY, r * maskScale, getWidth());
            focusAreaListener.onFocusAreaChanged(params);
        }
    }

    @Override
    public void onRotationChanged(FocusListener detector) {

    }
}
