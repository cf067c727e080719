/*
 * Holds the fourteen views of a video editing layout as public final fields: six frame layouts,
 * two linear layouts, a VideoPreviewLayout, a PhotoView, an ImageView, a CommonProgressView, an
 * IconFontTextView and a TextView. A subclass finds each view in the inflated tree and passes all
 * of them through the single protected constructor. No field can be replaced later, so every
 * reference stays tied to the tree it was found in.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.bravonex.app.release.PhotoView;
import com.bravonex.app.widget.CommonProgressView;
import com.bravonex.baselib.view.IconFontTextView;

public abstract class AbstractVideoEditBinding extends ViewDataBinding {
    // views
    public final FrameLayout firstFragment;
    public final FrameLayout fullFrameFragment;
    public final com.bravonex.app.videoedit.view.VideoPreviewLayout glPreview;
    public final LinearLayout mainArea;
    public final FrameLayout previewMain;
    public final CommonProgressView progress;
    public final FrameLayout secondFragment;
    public final FrameLayout timelineFragment;
    public final IconFontTextView titleBackBtn;
    public final TextView titleSaveBtn;
    public final FrameLayout topBar;
    public final LinearLayout videoEditActionBar;
    public final PhotoView videoItemView;
    public final ImageView videoPlay;

    /**
     * The parameters come in alphabetical order of field name, not in the subclass's slot order,
     * so the subclass must pass its casts in exactly this sequence; a swapped pair of the same
     * type would compile and silently cross the references.
     */
    protected AbstractVideoEditBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout firstFragment, FrameLayout fullFrameFragment, com.bravonex.app.videoedit.view.VideoPreviewLayout glPreview, LinearLayout mainArea, FrameLayout previewMain, CommonProgressView progress, FrameLayout secondFragment, FrameLayout timelineFragment, IconFontTextView titleBackBtn, TextView titleSaveBtn, FrameLayout topBar, LinearLayout videoEditActionBar, PhotoView videoItemView, ImageView videoPlay
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstFragment = firstFragment;
        this.fullFrameFragment = fullFrameFragment;
        this.glPreview = glPreview;
        this.mainArea = mainArea;
        this.previewMain = previewMain;
        this.progress = progress;
        this.secondFragment = secondFragment;
        this.timelineFragment = timelineFragment;
        this.titleBackBtn = titleBackBtn;
        this.titleSaveBtn = titleSaveBtn;
        this.topBar = topBar;
        this.videoEditActionBar = videoEditActionBar;
        this.videoItemView = videoItemView;
        this.videoPlay = videoPlay;
    }

}
