/*
 * Plays a looping scroll hint from a bundled Lottie asset, with a mask view over the container, on
 * at most the first two calls to show as counted in AppPreferences. show loads the composition
 * asynchronously and, once it arrives, attaches a listener that hides both views after the second
 * repeat. dismiss cancels a pending load and stops playback.
 */
package com.bravonex.app.release;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.Cancellable;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.bravonex.app.R;
import com.bravonex.baselib.prefs.AppPreferences;

public class ScrollHintController {
    private ViewGroup container;
    private LottieAnimationView animationView = null;
    private View hintMask;
    private Cancellable animationTask = null;
    /**
     * Counts onAnimationRepeat calls since the last composition load finished.
     */
    private int repeatCount;

    public ScrollHintController(ViewGroup container) {
        this.container = container;

        animationView = container.findViewById(R.id.animation_view);
        hintMask = container.findViewById(R.id.hint_mask);

        this.repeatCount = 0;
    }

    public void show() {
        int showCount = AppPreferences.getInstance().getTrimVideoShowCount();

        if (showCount >= 2) {
            // 本功能提示只展示2次
            return;
        }

        // The returned Cancellable is kept so dismiss can abort the load before it completes; the
        // views are touched only inside this callback.
        this.animationTask = LottieComposition.Factory.fromAssetFileName(container.getContext(),
                                       "lottieanimation/scroll_hint.json", new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    // 开始实际动画效果
                    animationView.setComposition(composition);
                    // Looping makes onAnimationRepeat fire; the listener switches it off after two
                    // repeats.
                    animationView.loop(true);
                    repeatCount = 0;
                    animationView.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            // repeatCount belongs to the instance and is reset when a composition
                            // loads, so each listener counts its own repeats.
                            repeatCount ++;
                            // The second repeat fires when the second cycle ends: looping stops,
                            // the listener detaches itself and both views are hidden at once, so
                            // two full cycles are seen.
                            if (repeatCount == 2) {
                                animationView.loop(false);
                                animationView.removeAnimatorListener(this);
                                hintMask.setVisibility(View.GONE);
                                animationView.setVisibility(View.GONE);
                            } else if (repeatCount > 2) {
                                dismiss();
                            }
                        }
                    });
                    animationView.setVisibility(View.VISIBLE);
                    animationView.playAnimation();
                    hintMask.setVisibility(View.VISIBLE);
                }
            });

        // The count is saved as soon as loading starts, so a load later cancelled by dismiss still
        // uses up one of the two showings.
        showCount++;
        AppPreferences.getInstance().setTrimVideoShowCount(showCount);
    }

    /**
     * Works before the composition arrives, by cancelling the pending load; it leaves both views'
     * visibility unchanged.
     */
    public void dismiss() {
        if (animationTask != null)
            animationTask.cancel();
        if (animationView != null)
            animationView.cancelAnimation();
    }
}
