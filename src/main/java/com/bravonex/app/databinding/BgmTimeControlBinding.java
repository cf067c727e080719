/*
 * Gives the background-music time panel direct final fields for its seven views, all supplied by a
 * subclass constructor after it has found them. Nothing here reads or changes view state. It only
 * stores the references and passes the binding component, root and observed-field count up to
 * ViewDataBinding.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the background-music time panel (fragment_video_popup_bgm): the start-time
 * seek bar, the step buttons either side and the selected track's name.
 */
public abstract class BgmTimeControlBinding extends ViewDataBinding {
    // views
    public final ConstraintLayout bgmSeekStepBackLayout;
    public final ConstraintLayout bgmSeekStepForwardLayout;
    public final TextView bgmTimeText;
    /**
     * Seek bar for the start time; the step layouts on either side are separate fields.
     */
    public final SeekBar bgmTimeSeekBar;
    public final View removeBgmButton;
    public final TextView selectedBgmName;
    public final View selectedBgmNameLayout;

    protected BgmTimeControlBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ConstraintLayout bgmSeekStepBackLayout, ConstraintLayout bgmSeekStepForwardLayout, TextView bgmTimeText
        , SeekBar bgmTimeSeekBar, View removeBgmButton, TextView selectedBgmName, View selectedBgmNameLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bgmSeekStepBackLayout = bgmSeekStepBackLayout;
        this.bgmSeekStepForwardLayout = bgmSeekStepForwardLayout;
        this.bgmTimeText = bgmTimeText;
        this.bgmTimeSeekBar = bgmTimeSeekBar;
        this.removeBgmButton = removeBgmButton;
        this.selectedBgmName = selectedBgmName;
        this.selectedBgmNameLayout = selectedBgmNameLayout;
    }
}
