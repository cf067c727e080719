/*
 * Shows a circular progress ring with an icon-font glyph in the middle, driven by a RecordTimer.
 * On each draw pass the view asks the controller to update and copies its progress into the ring.
 * Once the controller reports stopped, it is marked complete and its final progress is shown;
 * after that, draws leave the ring alone. The setters pass styling to the ring or to the icon.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bravonex.baselib.view.CommonCircleProgressBarView;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.imagelib.R;

public class CameraCircleProgressBarView extends FrameLayout {

    private static final String TAG = CameraCircleProgressBarView.class
            .getSimpleName();

    private FrameLayout container;
    private CommonCircleProgressBarView progressBar;
    private IconFontTextView icon;
    /**
     * Optional; while it is null or stopped, drawing leaves the ring's progress as it is.
     */
    private RecordTimer controller;

    public CameraCircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CameraCircleProgressBarView(Context context, AttributeSet attrs,
                                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        LayoutInflater inflater = LayoutInflater.from(context);
        container = (FrameLayout) inflater.inflate(
                R.layout.imagelib_camera_circle_progress_bar_view, this);
        progressBar = (CommonCircleProgressBarView) container.findViewById(R.id.circle_progress_bar);
        // Starts as a full ring until a controller supplies progress.
        progressBar.setProgress(100f);
        icon = (IconFontTextView) container.findViewById(R.id.circle_progress_bar_icon);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so a progress value set below shows on the next frame, not
        // this one.
        super.dispatchDraw(canvas);

        if (controller == null || controller.isStopped()) {
            return;
        }

        // The controller is polled from drawing, so progress updates at the pace of this view's
        // redraws.
        controller.update();

        if (!controller.isStopped()) {
            progressBar.setProgress(controller.getProgress());
        } else {
            // The stop is detected within this pass, so the final progress is pushed once before
            // the early return above takes over on later draws.
            controller.markComplete();
            progressBar.setProgress(controller.getProgress());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setController(RecordTimer controller) {
        this.controller = controller;
    }

    public void setText(int ascii) {
        if (null != icon) {
            icon.setText(ascii);
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        if (null != icon) {
            icon.setBackgroundResource(resId);
        }
    }

    public void setTextColor(int color) {
        if (null != icon) {
            icon.setTextColor(color);
        }
    }

    public void setProgressColors(int startColor, int endColor) {
        if (null != progressBar) {
            progressBar.setProgressColors(startColor, endColor);
        }
    }

    public void setProgressAlpha(int startAlpha, int endAlpha) {
        if (null != progressBar) {
            progressBar.setProgressAlpha(startAlpha, endAlpha);
        }
    }

    public void setBackgroundColors(int startColor, int endColor) {
        if (null != progressBar) {
            progressBar.setBackgroundColors(startColor, endColor);
        }
    }

    public void setProgressBarWidth(float progressBarWidth) {
        if (null != progressBar) {
            progressBar.setProgressBarWidth(progressBarWidth);
        }
    }

    public void setBackgroundProgressBarWidth(float backgroundProgressBarWidth) {
        if (null != progressBar) {
            progressBar
                    .setBackgroundProgressBarWidth(backgroundProgressBarWidth);
        }
    }

    /**
     * The size is in dp; a relayout follows because the glyph's bounds can change.
     */
    public void setIconTextSize(float textSizeDp) {
        if (null != icon) {
            icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
            invalidate();
            requestLayout();
        }
    }

    public void setDrawCircle(int circleType) {
        progressBar.setDrawCircle(circleType);
        invalidate();
        requestLayout();
    }
}
