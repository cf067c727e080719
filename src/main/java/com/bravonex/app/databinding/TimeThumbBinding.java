/*
 * Binds a layout with a LinearLayout root that holds two text views and a
 * VideoThumHorizontalScrollView. The public constructor gathers the views into a four-slot array
 * and the private one casts them into the inherited fields, keeps the root privately and marks the
 * binding dirty. No variables or observed fields exist, so a rebind only clears the flags.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class TimeThumbBinding extends AbstractTimeThumbBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        VIEW_IDS.put(R.id.current_time, 1);
        VIEW_IDS.put(R.id.total_time, 2);
        VIEW_IDS.put(R.id.time_thumb, 3);
    }

    // views
    @NonNull
    private final LinearLayout rootLayout;

    public TimeThumbBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: three mapped views plus the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, INCLUDES, VIEW_IDS));
    }
    private TimeThumbBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the parent's parameter order, so slot 3, the scroll view, is passed
        // between slots 1 and 2.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (com.bravonex.app.release.VideoThumHorizontalScrollView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // The parent has no root field, so the root from slot 0 is stored here.
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the layout-file tag after mapping, then registers this binding on the root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the only flag and marks a full rebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until the next rebind clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variable id and keeps nothing.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound to the views, so the rebind ends once the flags are cleared.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
        flag mapping end*/

}
