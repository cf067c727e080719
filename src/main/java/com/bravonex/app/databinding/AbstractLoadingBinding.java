/*
 * Exposes the views of a loading layout as public final fields: a Lottie animation view, a
 * progress bar, two text views and three relative layouts, one of them the root. Each field is
 * assigned once by the constructor and never reassigned, so every instance keeps the views it was
 * built with.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

public abstract class AbstractLoadingBinding extends ViewDataBinding {
    // views
    public final LottieAnimationView lightProgressView;
    public final RelativeLayout rootLayout;
    public final TextView loadingText;
    public final ProgressBar progressBar;
    public final RelativeLayout regularProgress;
    public final TextView videoSavingTip;
    public final RelativeLayout videoSeekingProgress;

    /**
     * The parameter order differs from the slot order of the subclass's bindings array, so each
     * cast in the subclass must follow this list rather than the array.
     */
    protected AbstractLoadingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LottieAnimationView lightProgressView, RelativeLayout rootLayout, TextView loadingText, ProgressBar progressBar, RelativeLayout regularProgress, TextView videoSavingTip, RelativeLayout videoSeekingProgress
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.lightProgressView = lightProgressView;
        this.rootLayout = rootLayout;
        this.loadingText = loadingText;
        this.progressBar = progressBar;
        this.regularProgress = regularProgress;
        this.videoSavingTip = videoSavingTip;
        this.videoSeekingProgress = videoSeekingProgress;
    }

}
