/*
 * Band-shaped focus mask that draws a horizontal strip bitmap rotated, stretched vertically by
 * maskScale and filled with the photo snapshot. Every touch event goes to the pinch detector when
 * two or more fingers are down, then to the rotation detector, then to per-pointer tracking that
 * turns drags into a temporary offset. When a pointer lifts, a tap moves the center to the finger,
 * and a drag keeps only the part of the movement that runs across the band. The result goes to the
 * listener as a TYPE_LINEAR FocusAreaParams whose height is the mask bitmap height times
 * maskScale. setFocusArea either restores such params or centers the band after the first layout.
 */
package com.bravonex.imagelib.focus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.R;

public class LinearFocusMaskView extends FocusMaskBaseView implements FocusListener.RotationListener {
    private static boolean debugEnabled = false;

    private Paint redPaint, bluePaint, yellowPaint;

    /**
     * baseRotation is the angle when the current two-finger turn began; rotation is that plus
     * rotationDelta, wrapped into -180..180.
     */
    double baseRotation, rotation;
    float rotationDelta;
    float initialSize = 1000;

    float initialX = -1;
    /**
     * Focus position just before a release changes it.
     */
    float previousX = -1;
    float previousY = -1;

    public LinearFocusMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public LinearFocusMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        rotationDetector = new FocusListener(this);

        startPoints = new SparseArray<PointF>();
        lastPoints = new SparseArray<PointF>();
        multiTouch = false;
        directMove = true;

        ViewConfiguration configuration = ViewConfiguration.get(getContext());

        if (configuration != null) {
            // Without a configuration touchSlop stays 0, so any movement counts as a drag.
            touchSlop = configuration.getScaledTouchSlop();
        }

        rotation = 0;

        // Used until setFocusArea receives params, which replace it with the requested band height
        // divided by the mask height.
        defaultScale = 1.3f;

        bluePaint = new Paint();
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setAntiAlias(true);
        bluePaint.setStrokeWidth(40);
        bluePaint.setColor(Color.BLUE);

        redPaint = new Paint();
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setAntiAlias(true);
        redPaint.setStrokeWidth(40);
        redPaint.setColor(Color.RED);

        yellowPaint = new Paint();
        yellowPaint.setStyle(Paint.Style.FILL);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setStrokeWidth(20);
        yellowPaint.setColor(Color.YELLOW);
    }

    @Override
    public void setTargetView(View targetView) {
        this.targetView = targetView;
        if (animHandler != null) {
            // Message 3 snapshots the photo into the mask shader and restores the default scale.
            animHandler.sendEmptyMessage(3);
        }
    }

    @Override
    void applyScale(ScaleGestureDetector detector) {
        if (detector == null) {
            return;
        }
        // No pinch scaling while the photo is faded out.
        if (targetView == null || targetView.getAlpha() == 0.f) {
            return;
        }
        // The new scale is kept only if the scaled mask height fits both view dimensions. Example:
        // mask height 100, maskScale 5 and factor 1.2 give 6, and 600 fits a 1080x1500 view, so it
        // is accepted. Without a mask bitmap the scale is left as it was.
        float scale = maskScale * detector.getScaleFactor();
        if (maskBitmap != null) {
            float bitmapMaxScale = scale * maskBitmap.getHeight();
            int width = getWidth();
            int height = getHeight();

            if (bitmapMaxScale <= width && bitmapMaxScale <= height) {
                maskScale = scale;
            }
        }
        // The clamp to 0.1..10 then applies to whichever scale was kept.
        maskScale = Math.max(0.1f, Math.min(maskScale, 10.0f));
        invalidate();
    }

    @Override
    public void setFocusArea(FocusAreaParams param) {
        if (param == null) {
            // With no params the band is centered only when no focus exists yet; otherwise the
            // current area is simply reported again.
            if (focusX < 0 || focusY < 0) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int width = getWidth();
                        int height = getHeight();

                        // Integer division, so an odd width puts the center half a pixel left of
                        // the middle.
                        focusX = width / 2;
                        focusY = height / 2;
                        if (maskBitmap == null) {
                            // The mask width depends on the view size, so it can only be built
                            // after layout.
                            maskBitmap = convertToAlphaMask(BitmapFactory.decodeResource(getResources(), R.drawable.foucus_mask_linear));
                        }

                        dispatchFocusArea();

                        invalidate();

                        // Removed right away so the centering runs once.
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            } else {
                dispatchFocusArea();
            }
        } else {
            if (param.getType() == FocusAreaParams.TYPE_LINEAR) {
                focusX = param.getCenterX();
                focusY = param.getCenterY();
                rotation = param.getRotation();
                final float height = param.getHeight();
                if (maskBitmap != null) {
                    // Inverse of dispatchFocusArea's height: a requested 300-pixel band over a
                    // 100-pixel mask gives scale 3.
                    defaultScale = height / maskBitmap.getHeight();
                    maskScale = defaultScale;

                    dispatchFocusArea();

                    invalidate();
                } else {
                    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Deferred to layout because convertToAlphaMask needs the view's size.
                            maskBitmap = convertToAlphaMask(BitmapFactory.decodeResource(getResources(), R.drawable.foucus_mask_linear));
                            if (maskBitmap != null) {
                                defaultScale = height / maskBitmap.getHeight();
                                maskScale = defaultScale;

                                dispatchFocusArea();

                                invalidate();
                            }
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                }
            } else {
                // Only band params are accepted here.
                throw new IllegalArgumentException("Invalid parameter!");
            }
        }
        if (animHandler != null && targetView != null) {
            // A hidden photo is faded in with the full 1 and 2 cycle; a visible one has any
            // running fade stopped and a fade-out queued for 500 ms later.
            if (targetView.getAlpha() == 0) {
                animHandler.sendEmptyMessage(1);
            } else {
                if (targetView.getAnimation() != null) {
                    targetView.getAnimation().cancel();
                    targetView.getAnimation().setAnimationListener(null);
                    targetView.clearAnimation();
                    targetView.setAlpha(1.f);
                }
                animHandler.sendEmptyMessageDelayed(2, 500);
            }
        }
        if (getAlpha() == 0.f) {
            setAlpha(1.f);
        }
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
        if (animHandler != null) {
            animHandler.removeMessages(1);
            animHandler.removeMessages(2);
        }
    }

    /**
     * Stretches the mask horizontally to twice the view diagonal, so the band spans the view at
     * any rotation. Example: a 1080x1920 view has a diagonal of about 2202.9, giving a length of
     * about 4405.8, so a 500-wide source is scaled by about 8.81 in x and kept at its height.
     */
    private Bitmap convertToAlphaMask(Bitmap origin) {
        if (origin == null || origin.getWidth() <= 0 || origin.getHeight() <= 0) {
            AppLog.error("[convertToAlphaMask] create mask bitmap failed!");
            return null;
        }
        int width = getWidth();
        int height = getHeight();
        float pathLength = (float) (Math.sqrt(width * width + height * height) * 2.0);
        float scaleX = pathLength / origin.getWidth();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scaleX, 1.f);
        Bitmap retBitmap = null;
        try {
            retBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), scaleMatrix, true);
        } catch (Exception e) {
            AppLog.error("Failed to create mask bitmap!");
        }
        if (retBitmap == null || retBitmap.getWidth() == 0 || retBitmap.getHeight() == 0) {
            return null;
        }
        // ALPHA_8 keeps only coverage, so drawing it with maskPaint takes its colors from the
        // photo shader.
        Bitmap alphaMaskBitmap = Bitmap.createBitmap(retBitmap.getWidth(), retBitmap.getHeight(),
                Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(alphaMaskBitmap);
        canvas.drawBitmap(retBitmap, 0, 0, null);
        return alphaMaskBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws when either coordinate is non-negative and a mask exists.
        if ((focusX >= 0 || focusY >= 0) && maskBitmap != null) {
            float maskWidth = maskBitmap.getWidth() / 2.f;
            float maxHeight = maskBitmap.getHeight() / 2.f;
            // Centers the mask horizontally on the shown focus; the vertical half-height is scaled
            // because the bitmap is stretched by maskScale.
            float bitmapLeft = focusX + offsetX - maskWidth;
            float bitmapTop = focusY + offsetY - maxHeight * maskScale;

            if (maskPaint.getShader() != null) {
                // The shader's local matrix is the exact inverse of the canvas rotate, translate
                // and scale below, so the snapshot lands in view coordinates and the photo shows
                // through unrotated and unstretched.
                shaderMatrix.setScale(1.f, 1.f / maskScale);
                shaderMatrix.preTranslate(-bitmapLeft, -bitmapTop);
                shaderMatrix.preRotate((float) rotation, focusX + offsetX, focusY + offsetY);
                maskPaint.getShader().setLocalMatrix(shaderMatrix);
                canvas.rotate((float) -rotation, focusX + offsetX, focusY + offsetY);
                canvas.translate(bitmapLeft, bitmapTop);
                canvas.scale(1.f, maskScale);
                canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            }
        }
    }

    @Override
    public void onRotationChanged(FocusListener detector) {
        // Stored as an offset from baseRotation and applied on the next move.
        rotationDelta = detector.getAngle();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        int action = event.getActionMasked();

        // A second finger makes the gesture a pinch or drag rather than a tap, and only then is
        // the pinch detector fed.
        if (event.getPointerCount() >= 2) {
            multiTouch = true;
            directMove = false;
            scaleDetector.onTouchEvent(event);
        }

        // The rotation detector sees every event, single-finger ones included.
        rotationDetector.onTouchEvent(event);

        switch (action) {
            // The first finger reports onTouchStart and is then tracked like any other pointer.
            case MotionEvent.ACTION_DOWN:
                if (focusAreaListener != null) {
                    focusAreaListener.onTouchStart();
                }
                // fall through: a first finger is tracked like any other pointer
            case MotionEvent.ACTION_POINTER_DOWN: {
                // stop fade out
                animHandler.removeMessages(2);

                // Separate objects for start and last points: the start point follows the finger
                // on move, while the last point stays as the reference until a two-finger release
                // resets it.
                PointF f = new PointF();
                f.x = event.getX(pointerIndex);
                f.y = event.getY(pointerIndex);
                startPoints.put(pointerId, f);
                PointF lastF = new PointF();
                lastF.x = event.getX(pointerIndex);
                lastF.y = event.getY(pointerIndex);
                lastPoints.put(pointerId, lastF);
                if (getAlpha() == 0.f) {
                    setAlpha(1.f);
                }

                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Wraps into -180..180; example: base 170 plus delta 30 gives 200, stored as -160.
                if (baseRotation + rotationDelta > 180) {
                    rotation = baseRotation + rotationDelta - 360;
                } else if (baseRotation + rotationDelta < -180) {
                    rotation = baseRotation + rotationDelta + 360;
                } else {
                    rotation = baseRotation + rotationDelta;
                }

                float[] difference = new float[]{0, 0};
                float[] difference2 = new float[]{0, 0};

                // Sums the movement of at most the first two pointers since their reference
                // points; pointers without a start point add nothing.
                for (int i = 0, size = event.getPointerCount(); i < size && i < 2; i++) {
                    int id = event.getPointerId(i);

                    PointF curPoint = startPoints.get(id);
                    PointF lastPoint = lastPoints.get(id);
                    if (curPoint != null) {
                        curPoint.x = event.getX(i);
                        curPoint.y = event.getY(i);
                        difference[i] = curPoint.x - lastPoint.x;
                        difference2[i] = curPoint.y - lastPoint.y;
                    }
                }
                // Average of the pointer movements: one finger moving 30 gives 30, and two fingers
                // moving 20 each give 20.
                float differenceX = (difference[0] + difference[1]) / event.getPointerCount();
                float differenceY = (difference2[0] + difference2[1]) / event.getPointerCount();
                // Movement under the touch slop leaves the offset unchanged and keeps the gesture
                // a tap.
                if (Math.abs(differenceX) >= touchSlop || Math.abs(differenceY) >= touchSlop) {
                    if (targetView != null && targetView.getAlpha() == 0.f) {
                        // Message 4 fades the photo in without queuing a fade-out, so it stays
                        // visible through the drag.
                        animHandler.sendEmptyMessage(4);
                    }
                    if (getAlpha() == 0.f) {
                        setAlpha(1.f);
                    }

                    float newFocusX = focusX + differenceX;
                    float newFocusY = focusY + differenceY;
                    // Each axis takes the new offset only if the shifted center stays inside the
                    // view; otherwise the previous offset for that axis is kept.
                    if (newFocusX >= 0 && newFocusX <= getWidth()) {
                        offsetX = differenceX;
                    }
                    if (newFocusY >= 0 && newFocusY <= getHeight()) {
                        offsetY = differenceY;
                    }

                    directMove = false;

                    invalidate();
                } else {
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // One tracked pointer means the last finger is lifting, which ends the gesture.
                if (startPoints.size() == 1) {
                    previousX = focusX;
                    previousY = focusY;

                    if (directMove) {
                        // A tap moves the band center straight to the finger.
                        focusX = event.getX();
                        focusY = event.getY();
                    } else {
                        float x1 = focusX;
                        float y1 = focusY;
                        float x2 = focusX + offsetX;
                        float y2 = focusY + offsetY;

                        // Projects the old center onto the band axis through the dragged center,
                        // so only the movement across the band is kept.
                        projectOntoLine(x1, y1, x2, y2, -rotation);
                    }

                    dispatchFocusArea();
                    if (targetView != null) {
                        float alpha = targetView.getAlpha();
                        // A hidden photo is shown after a tap; after a drag the mask is hidden
                        // instead and onFadeOut is reported.
                        if (alpha == 0) {
                            if (directMove) {
                                if (getAlpha() == 0.f) {
                                    setAlpha(1.f);
                                }
                                animHandler.sendEmptyMessage(1);
                            } else {
                                if (getAlpha() == 1.f) {
                                    setAlpha(0.f);
                                    if (focusAreaListener != null) {
                                        focusAreaListener.onFadeOut();
                                    }
                                }
                            }
                        } else if (alpha == 1.f) {
                            // A tap restarts the fade cycle with an 800 ms delay; a drag queues
                            // the fade-out after 500 ms.
                            if (directMove) {
                                if (targetView.getAnimation() != null) {
                                    targetView.getAnimation().cancel();
                                    targetView.getAnimation().setAnimationListener(null);
                                    targetView.clearAnimation();
                                    targetView.setAlpha(1.f);
                                }
                                animHandler.sendEmptyMessageDelayed(2, 800);
                            } else {
                                animHandler.sendEmptyMessageDelayed(2, 500);
                            }
                        }
                    }
                    // The next gesture starts as a tap.
                    directMove = true;
                } else if (startPoints.size() == 2) {
                    // One of two fingers lifting bakes the drag into the focus and resets the
                    // remaining finger's reference point so its next deltas start fresh. It also
                    // makes the current angle the new rotation baseline.
                    focusX += offsetX;
                    focusY += offsetY;

                    for (int i = 0, size = event.getPointerCount(); i < size && i < 2; i++) {
                        int id = event.getPointerId(i);
                        PointF lastPoint = lastPoints.get(id);
                        if (lastPoint != null) {
                            lastPoint.x = event.getX(i);
                            lastPoint.y = event.getY(i);
                        }
                    }
                    baseRotation = rotation;
                    rotationDelta = 0;
                }

                // Cleared on every release, so an offset is never applied twice.
                offsetX = 0;
                offsetY = 0;
                // Remove this pointer's points from the tracked state.
                startPoints.remove(pointerId);
                lastPoints.remove(pointerId);
                // A cancelled gesture ends every pointer, so nothing is kept for the next one.
                if (action == MotionEvent.ACTION_CANCEL) {
                    startPoints.clear();
                    lastPoints.clear();
                    directMove = true;
                }

                invalidate();
                return true;
            }
        }
        // Other actions only redraw and still consume the event.
        invalidate();
        return true;
    }

    /**
     * Reports nothing without a listener or mask bitmap. The band height in view pixels is the
     * mask height times maskScale, and the view width lets FocusAreaParams rescale the values to
     * the photo.
     */
    private void dispatchFocusArea() {
        if (focusAreaListener != null && maskBitmap != null) {
            float maxHeight = maskBitmap.getHeight();
            FocusAreaParams params = new FocusAreaParams();
            params.setLinear(focusX, focusY, (float) rotation, maxHeight * maskScale, getWidth());
            focusAreaListener.onFocusAreaChanged(params);
        }
    }

    /**
     * Sets the focus to the foot of the perpendicular from (newX, newY) onto the line through the
     * origin point with slope tan(rotation). Example: rotation 45 and origin (200, 300) give line
     * y = x + 100, and point (100, 100) projects to (50, 150). Each coordinate that falls outside
     * the view is replaced by the origin's coordinate.
     */
    public void projectOntoLine(float newX, float newY, float originX, float originY, double rotation) {
        if (rotation != 0 && rotation != 90) {
            float slope = (float) Math.tan(Math.toRadians(rotation));
            float constant = originY - slope * originX;
            float slope2 = -( 1.0f / (float)Math.tan(Math.toRadians(rotation)));
            float constant2 = newY - slope2 * newX;
            // Intersection of the two lines: with slope m, x = m(c2 - c)/(m² + 1).
            float x = ((float)Math.tan(Math.toRadians(rotation)) * (constant2 - constant)) / ( (float)Math.tan(Math.toRadians(rotation)) * (float)Math.tan(Math.toRadians(rotation)) + 1.0f);
            float y = slope * x + constant;
            if (x < 0 || x > getWidth()) {
                focusX = originX;
            } else {
                focusX = x;
            }
            if (y < 0 || y > getHeight()) {
                focusY = originY;
            } else {
                focusY = y;
            }
        } else {
            // At 0 the perpendicular has no finite slope, and at 90 the tangent has none, so the
            // origin point is used as is.
            focusX = originX;
            focusY = originY;
        }
    }
}
