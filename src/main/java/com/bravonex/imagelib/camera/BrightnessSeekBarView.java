/*
 * Wraps a seek bar for brightness, with a label that follows the thumb while the user drags. The
 * seek bar's callbacks go to a static listener that holds the view weakly. That listener turns
 * each value into a brightness, moves the label and forwards the change to BrightnessListener. The
 * label fades in when tracking starts and fades out when it stops. brightness is kept as the seek
 * bar value plus 150, so init() and reset() both set 150 to match progress 0.
 */
package com.bravonex.imagelib.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.StartPointSeekBar;

import java.lang.ref.WeakReference;

public class BrightnessSeekBarView extends LinearLayout {

    private StartPointSeekBar seekBar;
    private RelativeLayout infoArea;

    private BrightnessListener listener;
    private int brightness;

    /**
     * Static and holding only a weak reference, so the seek bar's listener does not keep this view
     * alive; each callback returns early once the view is gone.
     */
    private static class SeekBarListener implements StartPointSeekBar.OnSeekBarChangeListener {

        private final WeakReference<BrightnessSeekBarView> viewRef;
        private SeekBarListener(BrightnessSeekBarView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onProgressChanged(StartPointSeekBar seekBar, int value, boolean fromUser) {
            BrightnessSeekBarView view = viewRef.get();

            if (null == view)
                return;

            // Shifts the seek bar value by 150, so a value of 0 gives 150; the label formula below
            // treats 300 as the full span.
            view.brightness = value + 150;
            if (null != view.infoArea) {
                // Dividing the pixel dimension by the density gives back its dp number, which is
                // then used as a pixel inset on each side.
                int sidePadding = (int) (view.getResources().getDimension(
                        R.dimen.cloudlib_dp30) / view.getResources()
                        .getDisplayMetrics().density);

                // Maps brightness onto the track between the insets. With a 600px-wide bar at left
                // 0 and an inset of 30, brightness 150 gives (600 - 60) * 150 / 300 + 30 = 300,
                // the middle. Multiplying before dividing keeps the integer math from truncating
                // the fraction to zero.
                int left = (seekBar.getRight() - seekBar.getLeft() - sidePadding * 2)
                        * view.brightness / 300 + (seekBar.getLeft() + sidePadding);

                // Shifts left by half the label's width so the label is centred on that point.
                view.infoArea.setX(left - view.infoArea.getWidth() / 2);
            }

            if (null != view.listener) {
                view.listener.onChanged(view.brightness);
            }
        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            BrightnessSeekBarView view = viewRef.get();

            if (null == view)
                return;

            if (null != view.infoArea) {
                fadeIn(view.infoArea);
            }

            if (null != view.listener) {
                // The listener hears onReset at the start of each drag, before that drag's
                // changes.
                view.listener.onReset();
            }
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            BrightnessSeekBarView view = viewRef.get();

            if (null == view)
                return;

            if (null != view.infoArea) {
                fadeOut(view.infoArea);
            }
        }

        private void fadeIn(final View view) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f,
                    1f);
            animator.setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE); // show the label
                }
            });
            animator.start();
        }

        private void fadeOut(final View view) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f,
                    0f);
            animator.setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // INVISIBLE rather than GONE, so the label keeps its place in layout while
                    // hidden.
                    view.setVisibility(View.INVISIBLE);
                }
            });
            animator.start();
        }
    }

    public interface BrightnessListener {
        void onReset();

        void onChanged(int brightness);

    }

    public BrightnessSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightnessSeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // if set true, the view will be attached to this
        View view = inflater.inflate(R.layout.custom_brightness_seekbar, this, true);
        seekBar = (StartPointSeekBar) view.findViewById(R.id.brightness_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        infoArea = (RelativeLayout) view.findViewById(R.id.brightness_info_area);
        this.brightness = 150;
    }

    public void setListener(BrightnessListener listener) {
        this.listener = listener;
    }

    public void reset() {
        // brightness is also set here directly, so it reads 150 whatever the seek bar's callback
        // does.
        seekBar.setProgress(0);
        brightness = 150;
    }

    public int getBrightnessValue() {
        return brightness;
    }

    /**
     * Consumes every touch that reaches this layout, so taps on its empty area don't fall through
     * to views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
