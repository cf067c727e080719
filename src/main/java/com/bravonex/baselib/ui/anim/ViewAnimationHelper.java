/*
 * Two one-shot animations, both built on view.animate().
 */
package com.bravonex.baselib.ui.anim;

import android.view.View;
import android.view.animation.CycleInterpolator;

/** Small attention animations for premium links. */
public class ViewAnimationHelper {
    /** Fades the view in from transparent, starting after delayMs. */
    public static void animateIn(View view, long delayMs, int offsetY) {
        view.setAlpha(0f);
        view.setTranslationY(offsetY);
        // The view first jumps to alpha 0 and offsetY, then slides back to rest over 300 ms.
        view.animate().alpha(1f).translationY(0f).setStartDelay(delayMs).setDuration(300).start();
    }

    /** Nudges the view by offsetY and back twice, starting after delayMs. */
    public static void animate(View view, long delayMs, int offsetY) {
        // CycleInterpolator(2) traces two sine waves, so the view swings to offsetY and to
        // -offsetY and ends where it started after 800 ms. view.animate() reuses the view's one
        // animator, so this interpolator stays on it for that view's later animations.
        view.animate().translationY(offsetY).setInterpolator(new CycleInterpolator(2))
                .setStartDelay(delayMs).setDuration(800).start();
    }
}
