/*
 * Gives trim-screen code typed fields for the title bar's nested binding and eleven views, all
 * handed in by a subclass constructor. Besides storing them, the constructor registers the title
 * bar as a contained binding, so it is tracked as this binding's child. The view fields cover the
 * player area with its progress indicator, the toast layout and text, the start and end time
 * labels, the range slider and the thumbnail strip.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.bravonex.app.release.VideoThumHorizontalScrollView;
import com.bravonex.app.videoedit.view.VideoEditRangeSlider;
import com.bravonex.baselib.databinding.FragmentTitleBarBinding;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Base binding for the trim screen (fragment_video_edit_trimmer): title bar, player with its play
 * button and first-frame thumb, range slider over the thumbnail strip and the two time labels.
 */
public abstract class VideoEditBinding2 extends ViewDataBinding {
    // holder for include layouts
    public final FragmentTitleBarBinding titleBar;
    // views
    public final TextView endTime;
    public final PlayerView exoPlayerView;
    public final View playerLayout;
    public final TextView startTime;
    public final VideoEditRangeSlider timeSlider;
    public final VideoThumHorizontalScrollView timeThumb;
    public final View toastLayout;
    public final TextView toastLayoutText;
    public final View videoEditorProcessInitProgress;
    public final View videoPlay;
    public final ImageView videoThumb;

    protected VideoEditBinding2(Object _bindingComponent, View _root, int _localFieldCount
        , TextView endTime, PlayerView exoPlayerView, View playerLayout, TextView startTime
        , VideoEditRangeSlider timeSlider, VideoThumHorizontalScrollView timeThumb, FragmentTitleBarBinding titleBar
        , View toastLayout, TextView toastLayoutText, View videoEditorProcessInitProgress, View videoPlay
        , ImageView videoThumb
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.endTime = endTime;
        this.exoPlayerView = exoPlayerView;
        this.playerLayout = playerLayout;
        this.startTime = startTime;
        this.timeSlider = timeSlider;
        this.timeThumb = timeThumb;
        this.titleBar = titleBar;
        this.toastLayout = toastLayout;
        this.toastLayoutText = toastLayoutText;
        this.videoEditorProcessInitProgress = videoEditorProcessInitProgress;
        this.videoPlay = videoPlay;
        this.videoThumb = videoThumb;
        // Runs after titleBar is assigned because it takes that value; it links the title bar to
        // this parent, so a rebind the title bar requests runs through the parent.
        setContainedBinding(this.titleBar);
    }
}
