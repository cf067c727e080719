/*
 * Binds a video editing layout with a RelativeLayout root by collecting fourteen views in one walk
 * of the tree into a fifteen-slot array and casting them into the inherited fields. One id comes
 * from the cloudlib module's R class but is mapped the same way as the app's own ids. The root is
 * kept privately, its layout-file tag is cleared and the binding is marked dirty once. A rebind
 * only resets the flags, as no variables or observed fields exist.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class VideoEditBinding extends AbstractVideoEditBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Maps fourteen ids to slots 1 to 14; slot 0 is the root.
     */
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        VIEW_IDS.put(R.id.top_bar, 1);
        VIEW_IDS.put(R.id.video_edit_action_bar, 2);
        VIEW_IDS.put(R.id.title_back_btn, 3);
        VIEW_IDS.put(R.id.title_save_btn, 4);
        VIEW_IDS.put(R.id.preview_main, 5);
        VIEW_IDS.put(R.id.gl_preview, 6);
        VIEW_IDS.put(R.id.video_item_view, 7);
        VIEW_IDS.put(R.id.video_play, 8);
        VIEW_IDS.put(R.id.main_area, 9);
        VIEW_IDS.put(R.id.second_fragment, 10);
        VIEW_IDS.put(R.id.first_fragment, 11);
        VIEW_IDS.put(R.id.timeline_fragment, 12);
        // This id belongs to the cloudlib module, so a view in this layout that uses the app's own
        // progress id would not be found.
        VIEW_IDS.put(com.bravonex.cloudlib.R.id.progress, 13);
        VIEW_IDS.put(R.id.full_frame_fragment, 14);
    }

    // views
    @NonNull
    private final RelativeLayout rootLayout;

    public VideoEditBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Fifteen slots: fourteen mapped views plus the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, INCLUDES, VIEW_IDS));
    }
    private VideoEditBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent's alphabetical parameter list; for example slot 11 comes
        // first and slot 1 comes eleventh. Casts are checked at run time, so a view of another
        // type in a slot throws ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.FrameLayout) bindings[14]
            , (com.bravonex.app.videoedit.view.VideoPreviewLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.FrameLayout) bindings[5]
            , (com.bravonex.app.widget.CommonProgressView) bindings[13]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.FrameLayout) bindings[12]
            , (com.bravonex.baselib.view.IconFontTextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[2]
            , (com.bravonex.app.release.PhotoView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            );
        // The parent has no root field, so slot 0 is stored here as a RelativeLayout.
        this.rootLayout = (RelativeLayout) bindings[0];
        // Clears the tag used to find the root, then setRootTag records this binding on it.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The single flag 0x1 requests a full rebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reads the flags under the lock so a request made on another thread is seen.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Every variable id is accepted and nothing is stored.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so no change can mark this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound to the views, so clearing the flags completes the rebind.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
        flag mapping end*/

}
