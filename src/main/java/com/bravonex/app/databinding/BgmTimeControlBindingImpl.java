/*
 * Finds the seven tagged views of the background-music panel once, hands them to the base binding,
 * and then keeps only the dirty-flag cycle. mapBindings walks the root and fills an eight-slot
 * array using VIEW_IDS, and the private constructor casts each slot to its field's type. The
 * layout has no variables or observed fields, so a rebind only clears the flag.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

/**
 * Binds fragment_video_popup_bgm; no variables, the root kept privately.
 */
public class BgmTimeControlBindingImpl extends BgmTimeControlBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        // Slot 0 is the root; the tagged views take slots 1..7.
        VIEW_IDS.put(R.id.selected_bgm_name_layout, 1);
        VIEW_IDS.put(R.id.selected_bgm_name, 2);
        VIEW_IDS.put(R.id.remove_bgm_button, 3);
        VIEW_IDS.put(R.id.bgm_time_text, 4);
        VIEW_IDS.put(R.id.bgm_seek_step_back_layout, 5);
        VIEW_IDS.put(R.id.bgm_time_seek_bar, 6);
        VIEW_IDS.put(R.id.bgm_seek_step_forward_layout, 7);
    }

    // views
    @NonNull
    private final View rootLayout;

    public BgmTimeControlBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 slots, the root plus seven id-mapped views; this must be one more than the highest
        // slot in VIEW_IDS.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, INCLUDES, VIEW_IDS));
    }

    private BgmTimeControlBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observed local fields, since nothing in this layout is observable.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (android.widget.SeekBar) bindings[6]
            , (View) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (View) bindings[1]
            );
        this.rootLayout = (View) bindings[0];
        // The root's own tag is cleared, then setRootTag stores this binding on the root so it can
        // be looked up from the view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0 marks the layout as needing a bind; requestRebind schedules executeBindings.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Nothing is bound, so a pass only marks the binding clean and hasPendingBindings turns
        // false.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
