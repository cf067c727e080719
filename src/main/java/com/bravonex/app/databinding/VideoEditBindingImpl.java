/*
 * Finds the trim screen's views and its included title bar in one pass, and keeps the nested
 * binding in step with this one. mapBindings uses INCLUDES to bind the included fragment_title_bar
 * into slot 1 and VIEW_IDS to put the other views in slots 2 to 12, and the private constructor
 * casts each slot for the base class. Invalidation, pending checks, execution and the lifecycle
 * owner are all passed on to the title bar. A change the title bar reports sets this binding's bit
 * 0, so the parent rebinds too.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.bravonex.app.R;
import com.bravonex.baselib.databinding.FragmentTitleBarBinding;

/**
 * Binds fragment_video_edit_trimmer, which includes the title bar layout: invalidation, pending
 * checks and the lifecycle owner are forwarded to it.
 */
public class VideoEditBindingImpl extends VideoEditBinding2 {

    /** Root 0, included title bar 1, then the views with ids in slots 2..12. */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = new ViewDataBinding.IncludedLayouts(13);
    @Nullable
    private static final SparseIntArray VIEW_IDS;

    static {
        // Index 0 places the include directly under the root; the arrays pair its layout name with
        // slot 1 and its layout id.
        INCLUDES.setIncludes(0, new String[]{"fragment_title_bar"}, new int[] {1}, new int[] {R.layout.fragment_title_bar});
        VIEW_IDS = new SparseIntArray();
        VIEW_IDS.put(R.id.player_layout, 2);
        VIEW_IDS.put(R.id.exo_player_view, 3);
        VIEW_IDS.put(R.id.video_thumb, 4);
        VIEW_IDS.put(R.id.video_play, 5);
        VIEW_IDS.put(R.id.video_editor_process_init_progress, 6);
        VIEW_IDS.put(R.id.toast_layout, 7);
        VIEW_IDS.put(R.id.toast_layout_text, 8);
        VIEW_IDS.put(R.id.start_time, 9);
        VIEW_IDS.put(R.id.end_time, 10);
        VIEW_IDS.put(R.id.time_thumb, 11);
        VIEW_IDS.put(R.id.time_slider, 12);
    }

    // views
    @NonNull
    private final View rootLayout;

    public VideoEditBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 slots: the root, the title bar and eleven id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, INCLUDES, VIEW_IDS));
    }

    private VideoEditBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field 0 is the included title bar.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[10]
            , (com.google.android.exoplayer2.ui.PlayerView) bindings[3]
            , (View) bindings[2]
            , (android.widget.TextView) bindings[9]
            , (com.bravonex.app.videoedit.view.VideoEditRangeSlider) bindings[12]
            , (com.bravonex.app.release.VideoThumHorizontalScrollView) bindings[11]
            , (FragmentTitleBarBinding) bindings[1]
            , (View) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (View) bindings[6]
            , (View) bindings[5]
            , (android.widget.ImageView) bindings[4]
            );
        this.rootLayout = (View) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 1 is this binding's own flag; bit 0 is the title bar's.
            mDirtyFlags = 0x2L;
        }
        // The title bar is invalidated as well, so both rebind in the same pass.
        titleBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the nested binding counts as pending here, since executeBindings runs
        // it.
        return titleBar.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The title bar observes with the same lifecycle owner as this binding.
        titleBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the title bar, and field id 0 means any change in it; only that case
        // sets bit 0, and every other report is ignored.
        if (localFieldId == 0 && fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs the title bar's pending bindings inside this pass, after this binding's own flags
        // are cleared.
        executeBindingsOn(titleBar);
    }

    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
