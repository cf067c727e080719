/*
 * Binds a layout with a FrameLayout root that holds one ViewStub, wrapping the stub in a
 * ViewStubProxy so its later inflation can be tracked. The constructor links the proxy back to
 * this binding, keeps the root in a private field and marks the binding dirty. Each rebind clears
 * the flags and, once the stub has inflated into a layout with its own binding, runs that child's
 * pending bindings as well.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.bravonex.app.R;

public class LoadingStubBinding extends AbstractLoadingStubBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        // The stub is the only mapped view, at slot 1; the root takes slot 0.
        VIEW_IDS.put(R.id.cloudlib_loading_stub, 1);
    }

    // views
    @NonNull
    private final FrameLayout rootLayout;

    public LoadingStubBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: the root FrameLayout at 0 and the stub at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, INCLUDES, VIEW_IDS));
    }
    private LoadingStubBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The stub is wrapped here rather than stored directly, because the stub view is replaced
        // in the tree once it inflates.
        super(bindingComponent, root, 0
            , new ViewStubProxy((ViewStub) bindings[1])
            );
        // Links the proxy to this binding so the binding of the stub's inflated layout is tied
        // back to it.
        this.cloudlibLoadingStub.setContainingBinding(this);
        // The parent class has no root field, so the root is kept here; only its tag is changed.
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the single flag; setting it schedules a full rebind through
                // requestRebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field changes are ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // getBinding is null before the stub inflates or when the inflated layout has no binding,
        // so the child is skipped until one exists.
        if (this.cloudlibLoadingStub.getBinding() != null) {
            executeBindingsOn(cloudlibLoadingStub.getBinding());
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
        flag mapping end*/

}
