/*
 * Binds a speed control layout with a LinearLayout root, a StartPointSeekBar, a TextView and an
 * included title bar layout that has its own binding. Construction maps the views and the included
 * binding into a four-slot array, casts them, and marks both this binding and the included one
 * dirty. Dirty state, pending checks, lifecycle owner and rebinds are all passed on to the title
 * bar binding, and a whole-binding change reported by the title bar sets this binding's own flag
 * 0x1.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.bravonex.app.R;

public class SpeedControlBinding extends AbstractSpeedControlBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES =
            new ViewDataBinding.IncludedLayouts(4);

    @Nullable
    private static final SparseIntArray VIEW_IDS;

    static {
        // Declares that the view at slot 0, the root, contains one include of fragment_title_bar
        // whose binding goes into slot 1.
        INCLUDES.setIncludes(0, new String[]{"fragment_title_bar"}, new int[] {1} ,new int[] {R.layout.fragment_title_bar});
        VIEW_IDS = new SparseIntArray();
        // Slots 2 and 3 hold the two plain views; slot 1 is already taken by the include.
        VIEW_IDS.put(R.id.speed_text, 2);
        VIEW_IDS.put(R.id.seekbar, 3);
    }

    // views
    @NonNull
    private final LinearLayout rootLayout;

    public SpeedControlBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: the root, the title bar binding and the two views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, INCLUDES, VIEW_IDS));
    }
    private SpeedControlBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 reserves field 0 for the included binding, which the parent
        // constructor registers through setContainedBinding.
        super(bindingComponent, root, 1
            , (com.bravonex.app.videoedit.view.StartPointSeekBar) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (com.bravonex.baselib.databinding.FragmentTitleBarBinding) bindings[1]
            );
        // The parent class has no root field, so the LinearLayout from slot 0 is kept privately.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 is the full-rebind flag here; bit 0x1 is kept for changes reported by
                // the title bar.
                mDirtyFlags = 0x2L;
        }
        // Invalidates the child as well, so both layouts are rebound on the next pass.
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
        // Pending work in the included binding counts as pending here, even when this binding's
        // own flags are clear.
        if (titleBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the owner on so the title bar binding shares this binding's lifecycle.
        titleBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the title bar binding registered by the parent constructor.
                return onChangeTitleBar((com.bravonex.baselib.databinding.FragmentTitleBarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTitleBar(com.bravonex.baselib.databinding.FragmentTitleBarBinding TitleBar, int fieldId) {
        // Field id 0 stands for a change of the whole included binding.
        switch (fieldId) {
            // field id 0 stands for a change of the whole included binding
            case 0: {
                synchronized(this) {
                        // Sets the title bar bit; returning true lets the base class schedule a
                        // rebind.
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        // Any other field id of the title bar leaves this binding's flags untouched.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Rebinds the included layout after the flags are cleared, so its pending work runs in the
        // same pass.
        executeBindingsOn(titleBar);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): titleBar
        flag 1 (0x2L): null
        flag mapping end*/

}
